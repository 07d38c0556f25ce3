/*
 * Defines a protobuf name/value pair in which both strings are optional, with name on tag 1 and
 * value on tag 2, using the Wire runtime. Because no field is required, Builder.build() never
 * rejects input. Decoding, which collects fields into a Builder and calls build(), therefore
 * accepts any payload, including an empty one. Unknown tags are kept on the message and re-emitted
 * by encode.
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
 * 附加参数
 */
public final class Param extends Message<Param, Param.Builder> {
    private static final long serialVersionUID = 0L;

    public static final ProtoAdapter<Param> ADAPTER = new ProtoAdapter_Param();

    public static final String DEFAULT_NAME = "";

    /**
     * Neither default is applied: a missing name or value stays null on the message.
     */
    public static final String DEFAULT_VALUE = "";

    /**
     * 附加参数名
     */
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String name;

    /**
     * 附加参数值
     */
    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String value;

    public Param(String name, String value) {
        this(name, value, ByteString.EMPTY);
    }

    public Param(String name, String value, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Param)) return false;
        Param o = (Param) other;
        // Both fields may be null, so both are compared with Internal.equals, and two Params with
        // all fields null and no unknown bytes are equal.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(name, o.name)
                && Internal.equals(value, o.value);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            // Null fields contribute 0. The result is cached in the inherited hashCode field and
            // is recomputed whenever it comes out as 0.
            result = unknownFields().hashCode();
            result = result * 37 + (name != null ? name.hashCode() : 0);
            result = result * 37 + (value != null ? value.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.name = name;
        builder.value = value;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (name != null) builder.append(", name=").append(name);
        if (value != null) builder.append(", value=").append(value);
        // If both fields are null, nothing is appended. StringBuilder.replace clamps the end index
        // to the length, so the result is "Param{}" rather than an exception.
        return builder.replace(0, 2, "Param{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<Param, Builder> {
        public String name;

        public String value;

        public Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        @Override
        public Param build() {
            // There is no required-field check here, so decoding empty input yields a Param whose
            // name and value are both null.
            return new Param(name, value, super.buildUnknownFields());
        }
    }

    private static final class ProtoAdapter_Param extends ProtoAdapter<Param> {
        public ProtoAdapter_Param() {
            super(FieldEncoding.LENGTH_DELIMITED, Param.class);
        }

        @Override
        public Param decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // Fields are read until nextTag returns -1. A second occurrence of tag 1 or 2 replaces
            // the first.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1:
                        builder.name(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 2:
                        builder.value(ProtoAdapter.STRING.decode(reader));
                        break;
                    default: {
                        // Unrecognised tags are read with the adapter for their wire encoding and
                        // kept as unknown fields.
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
        public void encode(ProtoWriter writer, Param value) throws IOException {
            // Null fields are skipped by encodeWithTag. A Param with both fields null and no
            // unknown fields therefore encodes to zero bytes, and encodedSize returns 0 for it.
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.value);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(Param value) {
            // This has to agree with encode exactly, because it supplies the length prefix when a
            // Param is nested in another message.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.value)
                    + value.unknownFields().size();
        }

        @Override
        public Param redact(Param value) {
            // Only unknown fields are removed; name and value are kept.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
