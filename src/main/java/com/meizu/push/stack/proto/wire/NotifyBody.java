/*
 * Defines a protobuf notification body with two required strings, app (tag 1) and body (tag 2),
 * and an optional ext string (tag 3), using the Wire runtime. Messages are immutable and are
 * created either through the constructors or through Builder.build(), which refuses to run unless
 * both required fields are set. The nested adapter reads fields into a Builder and finishes with
 * build(), so a decoded payload missing app or body fails instead of producing a partial message.
 * Unrecognised tags are carried along as unknown fields and written back out by encode.
 */
package com.meizu.push.stack.proto.wire;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;

import okio.ByteString;

/**
 * 通知消息消息体
 */
public final class NotifyBody extends Message<NotifyBody, NotifyBody.Builder> {
    private static final long serialVersionUID = 0L;

    public static final ProtoAdapter<NotifyBody> ADAPTER = new ProtoAdapter_NotifyBody();

    public static final String DEFAULT_APP = "";

    public static final String DEFAULT_BODY = "";

    /**
     * None of these defaults are applied: an absent ext decodes as null, not "".
     */
    public static final String DEFAULT_EXT = "";

    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REQUIRED
    )
    public final String app;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REQUIRED
    )
    public final String body;

    /**
     * 扩展字段，可选
     */
    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String ext;

    public NotifyBody(String app, String body, String ext) {
        this(app, body, ext, ByteString.EMPTY);
    }

    public NotifyBody(String app, String body, String ext, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.app = app;
        this.body = body;
        this.ext = ext;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof NotifyBody)) return false;
        NotifyBody o = (NotifyBody) other;
        // app and body are compared with plain equals because build() guarantees both are
        // non-null. ext may be null, so it goes through Internal.equals.
        return unknownFields().equals(o.unknownFields())
                && app.equals(o.app)
                && body.equals(o.body)
                && Internal.equals(ext, o.ext);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        // The fields are folded in with a multiplier of 37 and the result is cached in the
        // inherited hashCode field. A result of exactly 0 is recomputed on each call.
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + app.hashCode();
            result = result * 37 + body.hashCode();
            result = result * 37 + (ext != null ? ext.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.app = app;
        builder.body = body;
        builder.ext = ext;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(", app=").append(app);
        builder.append(", body=").append(body);
        if (ext != null) builder.append(", ext=").append(ext);
        // The leading ", " of the first field is replaced by the class prefix. For example, app
        // "x", body "y" and ext null give "NotifyBody{app=x, body=y}".
        return builder.replace(0, 2, "NotifyBody{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<NotifyBody, Builder> {
        public String app;

        public String body;

        public String ext;

        public Builder() {
        }

        public Builder app(String app) {
            this.app = app;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder ext(String ext) {
            this.ext = ext;
            return this;
        }

        @Override
        public NotifyBody build() {
            // Both name/value pairs are passed so the exception can name whichever required fields
            // are null. Decoding reaches this check as well.
            if (app == null
                    || body == null) {
                throw Internal.missingRequiredFields(app, "app",
                        body, "body");
            }
            return new NotifyBody(app, body, ext, super.buildUnknownFields());
        }
    }

    private static final class ProtoAdapter_NotifyBody extends ProtoAdapter<NotifyBody> {
        public ProtoAdapter_NotifyBody() {
            super(FieldEncoding.LENGTH_DELIMITED, NotifyBody.class);
        }

        @Override
        public NotifyBody decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // A repeated tag overwrites the earlier value, so the last occurrence on the wire
            // wins.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1:
                        builder.app(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 2:
                        builder.body(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 3:
                        builder.ext(ProtoAdapter.STRING.decode(reader));
                        break;
                    default: {
                        // Unknown tags are decoded by their wire type and kept on the builder, so
                        // they survive re-encoding.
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
        public void encode(ProtoWriter writer, NotifyBody value) throws IOException {
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.app);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.body);
            // encodeWithTag writes nothing for a null value, so a message without ext produces
            // only the tag 1 and tag 2 records plus any unknown bytes.
            ProtoAdapter.STRING.encodeWithTag(writer, 3, value.ext);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(NotifyBody value) {
            // This must equal the byte count encode writes, since a containing message uses it as
            // this message's length prefix.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.app)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.body)
                    + ProtoAdapter.STRING.encodedSizeWithTag(3, value.ext)
                    + value.unknownFields().size();
        }

        @Override
        public NotifyBody redact(NotifyBody value) {
            // Redaction only strips unknown fields; app, body and ext are copied through as they
            // are.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
