/*
 * Defines a protobuf message with a required string id (tag 1) and an optional bytes payload (tag
 * 2), built on the Wire runtime. Instances are immutable: changes go through newBuilder(), which
 * copies the fields and unknown fields into a Builder. The Builder's build() enforces that msgid
 * is set. The nested adapter decodes into a Builder and then calls build(), so decoded and
 * hand-built messages pass the same required-field check. Tags it does not know are kept as
 * unknown fields, so a decode-then-encode round trip preserves them.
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

public final class NebulaMsg extends Message<NebulaMsg, NebulaMsg.Builder> {
    private static final long serialVersionUID = 0L;

    public static final ProtoAdapter<NebulaMsg> ADAPTER = new ProtoAdapter_NebulaMsg();

    public static final String DEFAULT_MSGID = "";

    /**
     * The DEFAULT_ constants are not applied by the constructor or the decoder, so an absent body
     * stays null rather than becoming EMPTY.
     */
    public static final ByteString DEFAULT_BODY = ByteString.EMPTY;

    /**
     * 协议携带的消息id
     */
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REQUIRED
    )
    public final String msgid;

    /**
     * 消息实体
     */
    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#BYTES"
    )
    public final ByteString body;

    public NebulaMsg(String msgid, ByteString body) {
        this(msgid, body, ByteString.EMPTY);
    }

    public NebulaMsg(String msgid, ByteString body, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.msgid = msgid;
        this.body = body;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof NebulaMsg)) return false;
        NebulaMsg o = (NebulaMsg) other;
        // msgid is compared with plain equals because build() rejects a null id. body is optional,
        // so Internal.equals treats two nulls as equal.
        return unknownFields().equals(o.unknownFields())
                && msgid.equals(o.msgid)
                && Internal.equals(body, o.body);
    }

    @Override
    public int hashCode() {
        // The hash is cached in the inherited hashCode field. A computed value of 0 cannot be told
        // apart from "not yet computed", so in that case it is recomputed on every call.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + msgid.hashCode();
            result = result * 37 + (body != null ? body.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.msgid = msgid;
        builder.body = body;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(", msgid=").append(msgid);
        if (body != null) builder.append(", body=").append(body);
        // Each field is appended with a leading ", ", and the first two characters are then
        // replaced by the class name. For example, msgid "a" with no body gives ", msgid=a", which
        // becomes "NebulaMsg{msgid=a}".
        return builder.replace(0, 2, "NebulaMsg{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<NebulaMsg, Builder> {
        public String msgid;

        public ByteString body;

        public Builder() {
        }

        public Builder msgid(String msgid) {
            this.msgid = msgid;
            return this;
        }

        public Builder body(ByteString body) {
            this.body = body;
            return this;
        }

        @Override
        public NebulaMsg build() {
            // Decoding also ends here, so a payload without tag 1 fails with the exception built
            // by Internal.missingRequiredFields instead of producing a message with a null id.
            if (msgid == null) {
                throw Internal.missingRequiredFields(msgid, "msgid");
            }
            return new NebulaMsg(msgid, body, super.buildUnknownFields());
        }
    }

    private static final class ProtoAdapter_NebulaMsg extends ProtoAdapter<NebulaMsg> {
        public ProtoAdapter_NebulaMsg() {
            super(FieldEncoding.LENGTH_DELIMITED, NebulaMsg.class);
        }

        @Override
        public NebulaMsg decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // nextTag returns -1 at the end of the span opened by beginMessage. If tag 1 or 2
            // appears twice, the later value overwrites the earlier one.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1:
                        builder.msgid(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 2:
                        builder.body(ProtoAdapter.BYTES.decode(reader));
                        break;
                    default: {
                        // An unknown tag is read with the raw adapter for its wire type and stored
                        // on the builder, so encode can write it back unchanged.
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
        public void encode(ProtoWriter writer, NebulaMsg value) throws IOException {
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.msgid);
            ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.body);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(NebulaMsg value) {
            // This must match encode byte for byte, because the length prefix written when this
            // message is nested in another comes from this size.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.msgid)
                    + ProtoAdapter.BYTES.encodedSizeWithTag(2, value.body)
                    + value.unknownFields().size();
        }

        @Override
        public NebulaMsg redact(NebulaMsg value) {
            // Only unknown fields are dropped; no field is marked redacted, so msgid and body are
            // kept.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
