/*
 * Defines a protobuf message that holds a repeated list of Content entries and an optional Flag,
 * using Wire's pattern of immutable value classes, builders and adapters. ProtoAdapter_Message
 * encodes each Content through Content.ADAPTER, then the flag, then any preserved unknown fields.
 * Decoding collects tags into a Builder and finishes with build(); Content's build() requires
 * type, account and seq, so a missing one fails the whole decode. Enum numbers with no matching
 * Flag or MsgType constant are kept as varint unknown fields, not dropped, so they are written
 * again on re-encode.
 */
package com.meizu.push.stack.proto.wire;

import com.squareup.wire.EnumAdapter;
import com.squareup.wire.FieldEncoding;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireEnum;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

public final class Message extends com.squareup.wire.Message<Message, Message.Builder> {
  /**
   * Shared codec for this type; it is also passed to super in the constructor, which is how the
   * base class knows how to serialize an instance.
   */
  public static final ProtoAdapter<Message> ADAPTER = new ProtoAdapter_Message();

  private static final long serialVersionUID = 0L;

  public static final Flag DEFAULT_FLAG = Flag.MESSAGE_ACK;

  @WireField(
      tag = 1,
      adapter = "com.meizu.push.stack.proto.wire.Message$Content#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<Content> content;

  @WireField(
      tag = 2,
      adapter = "com.meizu.push.stack.proto.wire.Message$Flag#ADAPTER"
  )
  public final Flag flag;

  public Message(List<Content> content, Flag flag) {
    this(content, flag, ByteString.EMPTY);
  }

  public Message(List<Content> content, Flag flag, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    // Internal.immutableCopyOf receives the field name so a failure can name the field; newBuilder
    // goes the other way with Internal.copyOf so a builder can edit its own list.
    this.content = Internal.immutableCopyOf("content", content);
    this.flag = flag;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Message)) return false;
    Message o = (Message) other;
    // Unknown fields take part in equality, so two messages that differ only in preserved unknown
    // data are not equal; flag may be null and is compared through Internal.equals.
    return unknownFields().equals(o.unknownFields())
        && content.equals(o.content)
        && Internal.equals(flag, o.flag);
  }

  @Override
  public int hashCode() {
    // The hash is cached in the inherited hashCode field, with 0 meaning "not computed yet"; a
    // real hash of 0 is simply recomputed on each call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + content.hashCode();
      result = result * 37 + (flag != null ? flag.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    // The builder gets a mutable copy, so adding Content to builder.content cannot change this
    // message's list.
    builder.content = Internal.copyOf("content", content);
    builder.flag = flag;
    // Carrying the unknown fields over means a message rebuilt from this builder still encodes
    // them.
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Each part starts with ", " and the first two characters are then replaced. For example, a
    // flag of MESSAGE_ACK and no content gives "Message{flag=MESSAGE_ACK}", and with nothing set,
    // replace on the empty buffer yields "Message{}".
    if (!content.isEmpty()) builder.append(", content=").append(content);
    if (flag != null) builder.append(", flag=").append(flag);
    return builder.replace(0, 2, "Message{").append('}').toString();
  }

  public static final class Builder extends com.squareup.wire.Message.Builder<Message, Builder> {
    public List<Content> content;

    public Flag flag;

    public Builder() {
      // Starting with an empty mutable list lets decode append entries directly with content.add.
      content = Internal.newMutableList();
    }

    public Builder content(List<Content> content) {
      // Rejects a list that contains null elements. The list is kept by reference until build().
      Internal.checkElementsNotNull(content);
      this.content = content;
      return this;
    }

    public Builder flag(Flag flag) {
      this.flag = flag;
      return this;
    }

    @Override
    public Message build() {
      // No required fields here, so build() never throws; buildUnknownFields gathers whatever
      // addUnknownField collected during decode.
      return new Message(content, flag, super.buildUnknownFields());
    }
  }

  public enum Flag implements WireEnum {
    MESSAGE_ACK(1),

    MESSAGE_END(2);

    public static final ProtoAdapter<Flag> ADAPTER = new ProtoAdapter_Flag();

    private final int value;

    Flag(int value) {
      this.value = value;
    }

    @Override
    public int getValue() {
      return value;
    }

    /**
     * An unlisted number such as 0 or 3 gives null, which the enum adapter reports as the
     * EnumConstantNotFoundException caught in decode.
     */
    public static Flag fromValue(int value) {
      switch (value) {
        case 1: return MESSAGE_ACK;
        case 2: return MESSAGE_END;
        default: return null;
      }
    }

    private static final class ProtoAdapter_Flag extends EnumAdapter<Flag> {
      ProtoAdapter_Flag() {
        super(Flag.class);
      }

      @Override
      protected Flag fromValue(int value) {
        return Flag.fromValue(value);
      }
    }
  }

  private static final class ProtoAdapter_Message extends ProtoAdapter<Message> {
    public ProtoAdapter_Message() {
      // LENGTH_DELIMITED because an encoded Message is a byte block with a length prefix when it
      // is nested or repeated.
      super(FieldEncoding.LENGTH_DELIMITED, Message.class);
    }

    @Override
    public int encodedSize(Message value) {
      // Must total exactly the bytes encode writes, field by field and in the same order; a null
      // flag adds nothing, just as encode writes nothing for it.
      return Content.ADAPTER.asRepeated().encodedSizeWithTag(1, value.content)
          + Flag.ADAPTER.encodedSizeWithTag(2, value.flag)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, Message value) throws IOException {
      // Writes content entries under tag 1 first, then the flag under tag 2, then the
      // unknown-field bytes, which already carry their own tags.
      Content.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.content);
      Flag.ADAPTER.encodeWithTag(writer, 2, value.flag);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public Message decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      // The token from beginMessage must be handed back to endMessage, which closes this message's
      // length-bounded region of the input.
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // Each occurrence of tag 1 appends one entry, so repeated entries keep their order on
          // the wire.
          case 1: builder.content.add(Content.ADAPTER.decode(reader)); break;
          case 2: {
            try {
              // If tag 2 appears more than once, the last value wins.
              builder.flag(Flag.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              // For example, a flag number of 3 is stored as unknown field 2 with value 3 and flag
              // stays null, so re-encoding still emits the 3.
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          default: {
            // For tags this schema lacks, reads the raw value by its wire type and keeps it, so
            // the data survives a decode and re-encode.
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
    public Message redact(Message value) {
      Builder builder = value.newBuilder();
      // Redacts each entry through Content.ADAPTER and drops unknown fields; the flag is kept as
      // it is.
      Internal.redactElements(builder.content, Content.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  /**
   * One entry of a Message: a required type, account and seq, and optional body bytes.
   */
  public static final class Content extends com.squareup.wire.Message<Content, Content.Builder> {
    public static final ProtoAdapter<Content> ADAPTER = new ProtoAdapter_Content();

    private static final long serialVersionUID = 0L;

    public static final MsgType DEFAULT_TYPE = MsgType.ePushMessage;

    public static final String DEFAULT_ACCOUNT = "";

    public static final Integer DEFAULT_SEQ = 0;

    public static final ByteString DEFAULT_BODY = ByteString.EMPTY;

    @WireField(
        tag = 1,
        adapter = "com.meizu.push.stack.proto.wire.Message$Content$MsgType#ADAPTER",
        label = WireField.Label.REQUIRED
    )
    public final MsgType type;

    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.REQUIRED
    )
    public final String account;

    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.REQUIRED
    )
    public final Integer seq;

    @WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#BYTES"
    )
    public final ByteString body;

    public Content(MsgType type, String account, Integer seq, ByteString body) {
      this(type, account, seq, body, ByteString.EMPTY);
    }

    public Content(MsgType type, String account, Integer seq, ByteString body, ByteString unknownFields) {
      super(ADAPTER, unknownFields);
      this.type = type;
      this.account = account;
      this.seq = seq;
      this.body = body;
    }

    @Override
    public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof Content)) return false;
      Content o = (Content) other;
      // Dereferences type, account and seq directly, which relies on their being non-null, as
      // Builder.build guarantees.
      return unknownFields().equals(o.unknownFields())
          && type.equals(o.type)
          && account.equals(o.account)
          && seq.equals(o.seq)
          && Internal.equals(body, o.body);
    }

    @Override
    public int hashCode() {
      int result = hashCode;
      if (result == 0) {
        result = unknownFields().hashCode();
        result = result * 37 + type.hashCode();
        result = result * 37 + account.hashCode();
        result = result * 37 + seq.hashCode();
        result = result * 37 + (body != null ? body.hashCode() : 0);
        hashCode = result;
      }
      return result;
    }

    @Override
    public Builder newBuilder() {
      Builder builder = new Builder();
      builder.type = type;
      builder.account = account;
      builder.seq = seq;
      builder.body = body;
      builder.addUnknownFields(unknownFields());
      return builder;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      // The three required fields are always printed, so the leading ", " that replace swaps out
      // is always present, for example "Content{type=ePushMessage, account=a, seq=5}".
      builder.append(", type=").append(type);
      builder.append(", account=").append(account);
      builder.append(", seq=").append(seq);
      if (body != null) builder.append(", body=").append(body);
      return builder.replace(0, 2, "Content{").append('}').toString();
    }

    public static final class Builder extends com.squareup.wire.Message.Builder<Content, Builder> {
      public MsgType type;

      public String account;

      public Integer seq;

      public ByteString body;

      public Builder() {
      }

      public Builder type(MsgType type) {
        this.type = type;
        return this;
      }

      public Builder account(String account) {
        this.account = account;
        return this;
      }

      public Builder seq(Integer seq) {
        this.seq = seq;
        return this;
      }

      public Builder body(ByteString body) {
        this.body = body;
        return this;
      }

      @Override
      public Content build() {
        // If any of the three required fields is missing, build() throws an exception that names
        // the missing ones; body may stay null.
        if (type == null
            || account == null
            || seq == null) {
          throw Internal.missingRequiredFields(type, "type", account, "account", seq, "seq");
        }
        return new Content(type, account, seq, body, super.buildUnknownFields());
      }
    }

    public enum MsgType implements WireEnum {
      ePushMessage(0),

      ePresenceMessage(1),

      eSmsMessage(2);

      public static final ProtoAdapter<MsgType> ADAPTER = new ProtoAdapter_MsgType();

      private final int value;

      MsgType(int value) {
        this.value = value;
      }

      @Override
      public int getValue() {
        return value;
      }

      public static MsgType fromValue(int value) {
        switch (value) {
          case 0: return ePushMessage;
          case 1: return ePresenceMessage;
          case 2: return eSmsMessage;
          default: return null;
        }
      }

      private static final class ProtoAdapter_MsgType extends EnumAdapter<MsgType> {
        ProtoAdapter_MsgType() {
          super(MsgType.class);
        }

        @Override
        protected MsgType fromValue(int value) {
          // Numbers outside 0 to 2 give null and so raise EnumConstantNotFoundException in decode.
          return MsgType.fromValue(value);
        }
      }
    }

    private static final class ProtoAdapter_Content extends ProtoAdapter<Content> {
      public ProtoAdapter_Content() {
        super(FieldEncoding.LENGTH_DELIMITED, Content.class);
      }

      @Override
      public int encodedSize(Content value) {
        // Mirrors encode tag for tag; a null body contributes no bytes.
        return MsgType.ADAPTER.encodedSizeWithTag(1, value.type)
            + ProtoAdapter.STRING.encodedSizeWithTag(2, value.account)
            + ProtoAdapter.UINT32.encodedSizeWithTag(3, value.seq)
            + ProtoAdapter.BYTES.encodedSizeWithTag(4, value.body)
            + value.unknownFields().size();
      }

      @Override
      public void encode(ProtoWriter writer, Content value) throws IOException {
        MsgType.ADAPTER.encodeWithTag(writer, 1, value.type);
        ProtoAdapter.STRING.encodeWithTag(writer, 2, value.account);
        ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.seq);
        ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.body);
        writer.writeBytes(value.unknownFields());
      }

      @Override
      public Content decode(ProtoReader reader) throws IOException {
        Builder builder = new Builder();
        long token = reader.beginMessage();
        for (int tag; (tag = reader.nextTag()) != -1;) {
          switch (tag) {
            case 1: {
              try {
                builder.type(MsgType.ADAPTER.decode(reader));
              } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                // An unknown type number is kept as an unknown field and type stays null. Unless a
                // valid tag 1 follows, build() then fails with "type" missing.
                builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
              }
              break;
            }
            case 2: builder.account(ProtoAdapter.STRING.decode(reader)); break;
            // Later duplicates of tags 2 to 4 overwrite earlier ones.
            case 3: builder.seq(ProtoAdapter.UINT32.decode(reader)); break;
            case 4: builder.body(ProtoAdapter.BYTES.decode(reader)); break;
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
      public Content redact(Content value) {
        // No field is marked as redacted, so only the unknown fields are removed and all declared
        // values are kept.
        Builder builder = value.newBuilder();
        builder.clearUnknownFields();
        return builder.build();
      }
    }
  }
}
