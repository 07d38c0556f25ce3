/*
 * Defines protobuf messages handled by the Wire runtime: ControlClient carries a required op code
 * and an optional byte body, while AddressGroup holds a repeated list of Address entries, each
 * with a required ip and port string. Each message is immutable and created through its Builder.
 * Its static ADAPTER encodes and decodes it. Decoding loops over tags, sends known tags to builder
 * setters and keeps unknown tags as raw unknownFields. Required fields are checked only in
 * build(). Equality and hashing cover every field plus the unknown bytes, and the hash is cached
 * after the first call.
 */
package com.meizu.push.stack.proto.wire;

import com.squareup.wire.EnumAdapter;
import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireEnum;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

public final class ControlClient extends Message<ControlClient, ControlClient.Builder> {
  public static final ProtoAdapter<ControlClient> ADAPTER = new ProtoAdapter_ControlClient();

  private static final long serialVersionUID = 0L;

  /**
   * The Builder does not use this default. If op_code is never set, build() still throws, so this
   * value only helps callers that read it.
   */
  public static final op DEFAULT_OP_CODE = op.change_to_specify_server;

  /**
   * The Builder does not use this default either. When tag 2 is absent, body stays null, and
   * equals and hashCode handle that case.
   */
  public static final ByteString DEFAULT_BODY = ByteString.EMPTY;

  @WireField(
      tag = 1,
      adapter = "com.meizu.push.stack.proto.wire.ControlClient$op#ADAPTER",
      label = WireField.Label.REQUIRED
  )
  public final op op_code;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#BYTES"
  )
  public final ByteString body;

  public ControlClient(op op_code, ByteString body) {
    this(op_code, body, ByteString.EMPTY);
  }

  /**
   * Skips the required-field check that Builder.build() applies to op_code.
   */
  public ControlClient(op op_code, ByteString body, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.op_code = op_code;
    this.body = body;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ControlClient)) return false;
    ControlClient o = (ControlClient) other;
    // body may be null, so it is compared with the null-tolerant Internal.equals. op_code is
    // required, so equals is called on it directly.
    return unknownFields().equals(o.unknownFields())
        && op_code.equals(o.op_code)
        && Internal.equals(body, o.body);
  }

  @Override
  public int hashCode() {
    // hashCode is inherited from Message and starts at 0, meaning not computed yet. With
    // unknownFields hash h, op hash a and a null body, the result is (h*37+a)*37+0. A result that
    // is truly 0 is recomputed on every call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + op_code.hashCode();
      result = result * 37 + (body != null ? body.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public Builder newBuilder() {
    // Copies every field and the unknown bytes, so calling build() on the returned builder gives
    // an equal message.
    Builder builder = new Builder();
    builder.op_code = op_code;
    builder.body = body;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(", op_code=").append(op_code);
    if (body != null) builder.append(", body=").append(body);
    // Each part starts with ", ". Replacing the first two characters turns ",
    // op_code=force_redirect" into "ControlClient{op_code=force_redirect}".
    return builder.replace(0, 2, "ControlClient{").append('}').toString();
  }

  public enum op implements WireEnum {
    /**
     * 要求终端连接指定服务器
     */
    change_to_specify_server(1),

    /**
     * On the wire, these constants appear only as their numbers 1 and 2.
     */
    force_redirect(2);

    public static final ProtoAdapter<op> ADAPTER = new ProtoAdapter_op();

    private final int value;

    op(int value) {
      this.value = value;
    }

    /**
     * Maps a wire number to a constant. Any other number, for example 3, gives null, which the
     * adapter reports as a missing enum constant.
     */
    public static op fromValue(int value) {
      switch (value) {
        case 1: return change_to_specify_server;
        case 2: return force_redirect;
        default: return null;
      }
    }

    @Override
    public int getValue() {
      return value;
    }

    /**
     * Lets EnumAdapter turn wire integers into constants by delegating to op.fromValue.
     */
    private static final class ProtoAdapter_op extends EnumAdapter<op> {
      ProtoAdapter_op() {
        super(op.class);
      }

      @Override
      protected op fromValue(int value) {
        return op.fromValue(value);
      }
    }
  }

  public static final class AddressGroup extends Message<AddressGroup, AddressGroup.Builder> {
    public static final ProtoAdapter<AddressGroup> ADAPTER = new ProtoAdapter_AddressGroup();

    private static final long serialVersionUID = 0L;

    @WireField(
        tag = 1,
        adapter = "com.meizu.push.stack.proto.wire.ControlClient$Address#ADAPTER",
        label = WireField.Label.REPEATED
    )
    public final List<Address> addrs;

    public AddressGroup(List<Address> addrs) {
      this(addrs, ByteString.EMPTY);
    }

    public AddressGroup(List<Address> addrs, ByteString unknownFields) {
      super(ADAPTER, unknownFields);
      // The field name "addrs" is passed so that library errors about this list can name it.
      this.addrs = Internal.immutableCopyOf("addrs", addrs);
    }

    @Override
    public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof AddressGroup)) return false;
      AddressGroup o = (AddressGroup) other;
      return unknownFields().equals(o.unknownFields())
          && addrs.equals(o.addrs);
    }

    @Override
    public int hashCode() {
      int result = hashCode;
      if (result == 0) {
        result = unknownFields().hashCode();
        result = result * 37 + addrs.hashCode();
        hashCode = result;
      }
      return result;
    }

    @Override
    public Builder newBuilder() {
      Builder builder = new Builder();
      // The builder gets its own mutable list, so decode-style add() calls on it do not touch this
      // message's list.
      builder.addrs = Internal.copyOf("addrs", addrs);
      builder.addUnknownFields(unknownFields());
      return builder;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      // An empty list is skipped. replace(0, 2, ...) on an empty builder still works, so the
      // output is "AddressGroup{}".
      if (!addrs.isEmpty()) builder.append(", addrs=").append(addrs);
      return builder.replace(0, 2, "AddressGroup{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<AddressGroup, Builder> {
      public List<Address> addrs;

      public Builder() {
        // Starts with a mutable list because decode appends each tag-1 Address directly through
        // builder.addrs.add.
        addrs = Internal.newMutableList();
      }

      public Builder addrs(List<Address> addrs) {
        // Rejects lists containing null and then keeps the caller's list reference as the
        // builder's list.
        Internal.checkElementsNotNull(addrs);
        this.addrs = addrs;
        return this;
      }

      @Override
      public AddressGroup build() {
        return new AddressGroup(addrs, super.buildUnknownFields());
      }
    }

    private static final class ProtoAdapter_AddressGroup extends ProtoAdapter<AddressGroup> {
      ProtoAdapter_AddressGroup() {
        super(FieldEncoding.LENGTH_DELIMITED, AddressGroup.class);
      }

      @Override
      public AddressGroup decode(ProtoReader reader) throws IOException {
        AddressGroup.Builder builder = new AddressGroup.Builder();
        long token = reader.beginMessage();
        // nextTag returns -1 at the end of the message that beginMessage opened, which ends the
        // loop.
        for (int tag; (tag = reader.nextTag()) != -1;) {
          switch (tag) {
            // Each tag-1 occurrence appends one Address, so the wire order of the repeated field
            // becomes the list order.
            case 1: builder.addrs.add(Address.ADAPTER.decode(reader)); break;
            default: {
              // Unknown tags are read raw by their wire type and stored, so encode writes them
              // back after the known fields.
              FieldEncoding fieldEncoding = reader.peekFieldEncoding();
              Object value = fieldEncoding.rawProtoAdapter().decode(reader);
              builder.addUnknownField(tag, fieldEncoding, value);
            }
          }
        }
        // Must receive the token from the matching beginMessage so the reader returns to the
        // enclosing message's bounds.
        reader.endMessage(token);
        return builder.build();
      }

      @Override
      public void encode(ProtoWriter writer, AddressGroup value) throws IOException {
        // Writes each element with tag 1. An empty list writes nothing.
        Address.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.addrs);
        writer.writeBytes(value.unknownFields());
      }

      @Override
      public int encodedSize(AddressGroup value) {
        // Must cover exactly what encode writes, or length prefixes written by enclosing messages
        // would be wrong.
        return Address.ADAPTER.asRepeated().encodedSizeWithTag(1, value.addrs)
            + value.unknownFields().size();
      }

      @Override
      public AddressGroup redact(AddressGroup value) {
        Builder builder = value.newBuilder();
        // Redacts every nested Address and then removes this message's unknown fields.
        Internal.redactElements(builder.addrs, Address.ADAPTER);
        builder.clearUnknownFields();
        return builder.build();
      }
    }
  }

  public static final class Address extends Message<Address, Address.Builder> {
    public static final ProtoAdapter<Address> ADAPTER = new ProtoAdapter_Address();

    private static final long serialVersionUID = 0L;

    /**
     * Neither default is applied by the Builder. Both ip and port must be set explicitly or
     * build() throws.
     */
    public static final String DEFAULT_IP = "";

    public static final String DEFAULT_PORT = "";

    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.REQUIRED
    )
    public final String ip;

    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.REQUIRED
    )
    public final String port;

    public Address(String ip, String port) {
      this(ip, port, ByteString.EMPTY);
    }

    public Address(String ip, String port, ByteString unknownFields) {
      super(ADAPTER, unknownFields);
      this.ip = ip;
      this.port = port;
    }

    @Override
    public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof Address)) return false;
      Address o = (Address) other;
      return unknownFields().equals(o.unknownFields())
          && ip.equals(o.ip)
          && port.equals(o.port);
    }

    @Override
    public int hashCode() {
      int result = hashCode;
      if (result == 0) {
        result = unknownFields().hashCode();
        result = result * 37 + ip.hashCode();
        result = result * 37 + port.hashCode();
        hashCode = result;
      }
      return result;
    }

    @Override
    public Builder newBuilder() {
      Builder builder = new Builder();
      builder.ip = ip;
      builder.port = port;
      builder.addUnknownFields(unknownFields());
      return builder;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(", ip=").append(ip);
      builder.append(", port=").append(port);
      return builder.replace(0, 2, "Address{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<Address, Builder> {
      public String ip;

      public String port;

      public Builder() {
      }

      public Builder ip(String ip) {
        this.ip = ip;
        return this;
      }

      public Builder port(String port) {
        this.port = port;
        return this;
      }

      @Override
      public Address build() {
        // Both fields are required. A decoded Address that contains only tag 1 fails here, and the
        // exception names port.
        if (ip == null
            || port == null) {
          throw Internal.missingRequiredFields(ip, "ip",
              port, "port");
        }
        return new Address(ip, port, super.buildUnknownFields());
      }
    }

    private static final class ProtoAdapter_Address extends ProtoAdapter<Address> {
      ProtoAdapter_Address() {
        super(FieldEncoding.LENGTH_DELIMITED, Address.class);
      }

      @Override
      public Address decode(ProtoReader reader) throws IOException {
        Address.Builder builder = new Address.Builder();
        long token = reader.beginMessage();
        for (int tag; (tag = reader.nextTag()) != -1;) {
          switch (tag) {
            case 1: builder.ip(ProtoAdapter.STRING.decode(reader)); break;
            case 2: builder.port(ProtoAdapter.STRING.decode(reader)); break;
            default: {
              FieldEncoding fieldEncoding = reader.peekFieldEncoding();
              Object value = fieldEncoding.rawProtoAdapter().decode(reader);
              builder.addUnknownField(tag, fieldEncoding, value);
            }
          }
        }
        reader.endMessage(token);
        return builder.build();
      }

      @Override
      public void encode(ProtoWriter writer, Address value) throws IOException {
        // Writes ip under tag 1 and port under tag 2, then appends the stored unknown bytes
        // unchanged.
        ProtoAdapter.STRING.encodeWithTag(writer, 1, value.ip);
        ProtoAdapter.STRING.encodeWithTag(writer, 2, value.port);
        writer.writeBytes(value.unknownFields());
      }

      @Override
      public int encodedSize(Address value) {
        return ProtoAdapter.STRING.encodedSizeWithTag(1, value.ip)
            + ProtoAdapter.STRING.encodedSizeWithTag(2, value.port)
            + value.unknownFields().size();
      }

      @Override
      public Address redact(Address value) {
        // No Address field is redacted, so redaction only clears unknown fields. build() still
        // requires ip and port, which the copied builder already holds.
        Builder builder = value.newBuilder();
        builder.clearUnknownFields();
        return builder.build();
      }
    }
  }

  public static final class Builder extends Message.Builder<ControlClient, Builder> {
    public op op_code;

    public ByteString body;

    public Builder() {
    }

    public Builder op_code(op op_code) {
      this.op_code = op_code;
      return this;
    }

    public Builder body(ByteString body) {
      this.body = body;
      return this;
    }

    @Override
    public ControlClient build() {
      // Only op_code is checked. A message without tag 2 builds successfully with a null body.
      if (op_code == null) {
        throw Internal.missingRequiredFields(op_code, "op_code");
      }
      return new ControlClient(op_code, body, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_ControlClient extends ProtoAdapter<ControlClient> {
    ProtoAdapter_ControlClient() {
      super(FieldEncoding.LENGTH_DELIMITED, ControlClient.class);
    }

    @Override
    public ControlClient decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: {
            try {
              // For a wire value of 3, the enum adapter throws. The raw value is then kept as an
              // unknown varint under tag 1, and op_code stays unset, so build() fails unless a
              // valid tag 1 is also present.
              builder.op_code(op.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          // If tag 2 repeats, each later value replaces the earlier one in the builder.
          case 2: builder.body(ProtoAdapter.BYTES.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public void encode(ProtoWriter writer, ControlClient value) throws IOException {
      // Writes op_code as tag 1, then the body as tag 2 if it is set, then any preserved unknown
      // fields.
      op.ADAPTER.encodeWithTag(writer, 1, value.op_code);
      ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.body);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public int encodedSize(ControlClient value) {
      // Adds up the same three parts that encode writes, so the reported size matches the bytes
      // produced.
      return op.ADAPTER.encodedSizeWithTag(1, value.op_code)
          + ProtoAdapter.BYTES.encodedSizeWithTag(2, value.body)
          + value.unknownFields().size();
    }

    @Override
    public ControlClient redact(ControlClient value) {
      // Keeps op_code and body and removes only the unknown fields. The rebuilt message still
      // passes the op_code check.
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
