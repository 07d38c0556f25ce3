/*
 * Defines a protobuf message that carries a repeated list of (account, seq) pairs, built on Wire's
 * immutable message, builder and adapter pattern. ProtoAdapter_MessageSeq writes each Content
 * under tag 1 through Content.ADAPTER and then appends preserved unknown fields. Decoding appends
 * each entry to the builder's mutable list, and build() turns it into the message's list. Content
 * requires both account and seq, so decoding an entry that lacks either fails the whole
 * MessageSeq. In both types, unrecognized tags are kept as unknown fields and written again on
 * encode.
 */
package com.meizu.push.stack.proto.wire;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

public final class MessageSeq extends com.squareup.wire.Message<MessageSeq, MessageSeq.Builder> {
  /**
   * Codec for this type, also passed to super so the base class can serialize instances.
   */
  public static final ProtoAdapter<MessageSeq> ADAPTER = new ProtoAdapter_MessageSeq();

  private static final long serialVersionUID = 0L;

  @WireField(
      tag = 1,
      adapter = "com.meizu.push.stack.proto.wire.MessageSeq$Content#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<Content> content;

  public MessageSeq(List<Content> content) {
    this(content, ByteString.EMPTY);
  }

  public MessageSeq(List<Content> content, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    // Internal.immutableCopyOf receives the field name so a failure can name the field; the
    // builder side uses Internal.copyOf to get an editable list.
    this.content = Internal.immutableCopyOf("content", content);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof MessageSeq)) return false;
    MessageSeq o = (MessageSeq) other;
    // Preserved unknown fields count toward equality as well as the entries.
    return unknownFields().equals(o.unknownFields())
        && content.equals(o.content);
  }

  @Override
  public int hashCode() {
    // Cached in the inherited hashCode field with 0 as "unset"; a true hash of 0 is just
    // recomputed each time.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + content.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    // A mutable copy lets the builder add or remove entries without touching this instance.
    builder.content = Internal.copyOf("content", content);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // With no entries the buffer is empty, and replace still yields "MessageSeq{}"; with entries
    // the leading ", " is replaced by the prefix.
    if (!content.isEmpty()) builder.append(", content=").append(content);
    return builder.replace(0, 2, "MessageSeq{").append('}').toString();
  }

  public static final class Builder extends com.squareup.wire.Message.Builder<MessageSeq, Builder> {
    public List<Content> content;

    public Builder() {
      // An empty mutable list is needed because decode calls content.add directly.
      content = Internal.newMutableList();
    }

    public Builder content(List<Content> content) {
      // Rejects a list that contains null elements; the list is kept by reference until build().
      Internal.checkElementsNotNull(content);
      this.content = content;
      return this;
    }

    @Override
    public MessageSeq build() {
      // build() has no required fields to check; unknown fields gathered during decode are
      // attached here.
      return new MessageSeq(content, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_MessageSeq extends ProtoAdapter<MessageSeq> {
    public ProtoAdapter_MessageSeq() {
      super(FieldEncoding.LENGTH_DELIMITED, MessageSeq.class);
    }

    @Override
    public int encodedSize(MessageSeq value) {
      // Must equal the bytes encode writes: every entry with its tag and length, plus the unknown
      // fields.
      return Content.ADAPTER.asRepeated().encodedSizeWithTag(1, value.content)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, MessageSeq value) throws IOException {
      Content.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.content);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public MessageSeq decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      // The token from beginMessage must be passed to endMessage to close this message's bounded
      // region.
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // Each tag 1 adds one entry, in wire order; a bad entry throws here and aborts the whole
          // decode.
          case 1: builder.content.add(Content.ADAPTER.decode(reader)); break;
          default: {
            // For tags this schema lacks, reads the raw value by its wire type and keeps it for
            // re-encoding.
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
    public MessageSeq redact(MessageSeq value) {
      Builder builder = value.newBuilder();
      // Redacts every entry and drops unknown fields at both levels.
      Internal.redactElements(builder.content, Content.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  /**
   * One (account, seq) pair; both fields are required.
   */
  public static final class Content extends com.squareup.wire.Message<Content, Content.Builder> {
    public static final ProtoAdapter<Content> ADAPTER = new ProtoAdapter_Content();

    private static final long serialVersionUID = 0L;

    public static final String DEFAULT_ACCOUNT = "";

    public static final Integer DEFAULT_SEQ = 0;

    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.REQUIRED
    )
    public final String account;

    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.REQUIRED
    )
    public final Integer seq;

    public Content(String account, Integer seq) {
      this(account, seq, ByteString.EMPTY);
    }

    public Content(String account, Integer seq, ByteString unknownFields) {
      super(ADAPTER, unknownFields);
      this.account = account;
      this.seq = seq;
    }

    @Override
    public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof Content)) return false;
      Content o = (Content) other;
      // Dereferences account and seq directly, relying on Builder.build having ensured both are
      // non-null.
      return unknownFields().equals(o.unknownFields())
          && account.equals(o.account)
          && seq.equals(o.seq);
    }

    @Override
    public int hashCode() {
      int result = hashCode;
      if (result == 0) {
        result = unknownFields().hashCode();
        result = result * 37 + account.hashCode();
        result = result * 37 + seq.hashCode();
        hashCode = result;
      }
      return result;
    }

    @Override
    public Builder newBuilder() {
      Builder builder = new Builder();
      builder.account = account;
      builder.seq = seq;
      builder.addUnknownFields(unknownFields());
      return builder;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      // Both fields are always printed, e.g. "Content{account=a, seq=7}".
      builder.append(", account=").append(account);
      builder.append(", seq=").append(seq);
      return builder.replace(0, 2, "Content{").append('}').toString();
    }

    public static final class Builder extends com.squareup.wire.Message.Builder<Content, Builder> {
      public String account;

      public Integer seq;

      public Builder() {
      }

      public Builder account(String account) {
        this.account = account;
        return this;
      }

      public Builder seq(Integer seq) {
        this.seq = seq;
        return this;
      }

      @Override
      public Content build() {
        // Throws naming whichever of account and seq is missing, so a decoded entry without either
        // one fails.
        if (account == null
            || seq == null) {
          throw Internal.missingRequiredFields(account, "account", seq, "seq");
        }
        return new Content(account, seq, super.buildUnknownFields());
      }
    }

    private static final class ProtoAdapter_Content extends ProtoAdapter<Content> {
      public ProtoAdapter_Content() {
        super(FieldEncoding.LENGTH_DELIMITED, Content.class);
      }

      @Override
      public int encodedSize(Content value) {
        // Mirrors encode: account under tag 1, seq under tag 2, then unknown bytes.
        return ProtoAdapter.STRING.encodedSizeWithTag(1, value.account)
            + ProtoAdapter.UINT32.encodedSizeWithTag(2, value.seq)
            + value.unknownFields().size();
      }

      @Override
      public void encode(ProtoWriter writer, Content value) throws IOException {
        ProtoAdapter.STRING.encodeWithTag(writer, 1, value.account);
        ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.seq);
        writer.writeBytes(value.unknownFields());
      }

      @Override
      public Content decode(ProtoReader reader) throws IOException {
        Builder builder = new Builder();
        long token = reader.beginMessage();
        for (int tag; (tag = reader.nextTag()) != -1;) {
          switch (tag) {
            case 1: builder.account(ProtoAdapter.STRING.decode(reader)); break;
            // A repeated tag overwrites the earlier value, so the last one wins.
            case 2: builder.seq(ProtoAdapter.UINT32.decode(reader)); break;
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
        // No field is marked as redacted, so redaction only strips unknown fields.
        Builder builder = value.newBuilder();
        builder.clearUnknownFields();
        return builder.build();
      }
    }
  }
}
