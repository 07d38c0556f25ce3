/*
 * Defines the protobuf message returned for a push subscription request, built on the Wire
 * runtime: a required int32 status (tag 1), a repeated list of nested Content entries (tag 2) and
 * an optional bool unsub_flag (tag 3). Instances are immutable. They come either from
 * Builder.build(), which rejects a missing status, or from the nested adapter, which fills a
 * Builder tag by tag while decoding. Each Content entry has the same builder-and-adapter
 * structure, with optional status, app and pushid. Both adapters keep unrecognised tags as unknown
 * fields and write them back on encode, so a round trip preserves them.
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
import java.util.List;

import okio.ByteString;

/**
 * 订阅push
 */
public final class SubscribeResponse extends Message<SubscribeResponse, SubscribeResponse.Builder> {
    /**
     * Single adapter passed to every constructed message; it encodes, decodes, sizes and redacts
     * this type.
     */
    public static final ProtoAdapter<SubscribeResponse> ADAPTER = new ProtoAdapter_SubscribeResponse();

    private static final long serialVersionUID = 0L;

    /**
     * Schema defaults that decode and build() do not substitute: an absent unsub_flag stays null,
     * and an absent status makes build() throw.
     */
    public static final Integer DEFAULT_STATUS = 0;

    public static final Boolean DEFAULT_UNSUB_FLAG = false;

    /**
     * Required: build() throws when it is null, and equals() and hashCode() call methods on it
     * with no null check.
     */
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#INT32",
            label = WireField.Label.REQUIRED
    )
    public final Integer status;

    @WireField(
            tag = 2,
            adapter = "com.meizu.push.stack.proto.wire.SubscribeResponse$Content#ADAPTER",
            label = WireField.Label.REPEATED
    )
	public final List<Content> content;

    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#BOOL"
    )
    public final Boolean unsub_flag;

    public SubscribeResponse(Integer status, List<Content> content, Boolean unsub_flag) {
        this(status, content, unsub_flag, ByteString.EMPTY);
    }

    public SubscribeResponse(Integer status, List<Content> content, Boolean unsub_flag, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.status = status;
        // Stored as an immutable copy, so the builder's mutable list can keep changing after
        // build() without affecting this message.
        this.content = Internal.immutableCopyOf("content", content);
        this.unsub_flag = unsub_flag;
    }

    @Override
	public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SubscribeResponse)) return false;
        SubscribeResponse o = (SubscribeResponse) other;
        // Unknown fields take part, so two messages with equal known fields but different
        // unrecognised tags are unequal. unsub_flag goes through Internal.equals because it may be
        // null.
        return unknownFields().equals(o.unknownFields())
                && status.equals(o.status)
                && content.equals(o.content)
                && Internal.equals(unsub_flag, o.unsub_flag);
    }

    @Override
	public int hashCode() {
        // Caches the hash in the base class's hashCode field, where 0 means not yet computed, so a
        // hash that really works out to 0 is recomputed on each call. Caching holds because every
        // field is final and content is immutable.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + status.hashCode();
            result = result * 37 + content.hashCode();
            result = result * 37 + (unsub_flag != null ? unsub_flag.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.status = status;
        // Gives the builder its own mutable list, so edits through the builder, including in-place
        // redaction, leave this message unchanged.
        builder.content = Internal.copyOf("content", content);
        builder.unsub_flag = unsub_flag;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
	public String toString() {
        StringBuilder builder = new StringBuilder();
        // status is always appended, so the buffer always begins with the two-character separator
        // that the replace below swaps for the prefix, e.g. "SubscribeResponse{status=0}".
        builder.append(", status=").append(status);
        if (!content.isEmpty()) builder.append(", content=").append(content);
        if (unsub_flag != null) builder.append(", unsub_flag=").append(unsub_flag);
        return builder.replace(0, 2, "SubscribeResponse{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<SubscribeResponse, Builder> {
        public Integer status;
        public List<Content> content ;
        public Boolean unsub_flag;

        public Builder() {
            // Starts with an empty mutable list so decode can append repeated entries one at a
            // time.
            content = Internal.newMutableList();
        }

        /**
         * 状态码.
         */
        public Builder status(Integer status) {
            this.status = status;
            return this;
        }

        public Builder content(List<Content> content) {
            // Rejects null elements up front. The list itself is stored rather than copied, so it
            // is shared with the caller until build() copies it.
            Internal.checkElementsNotNull(content);
            this.content = content;
            return this;
        }

        public Builder unsub_flag(Boolean unsub_flag) {
            this.unsub_flag = unsub_flag;
            return this;
        }

        @Override
        public SubscribeResponse build() {
            // status is the only field checked; content may be empty and unsub_flag null.
            if (status == null) {
                throw Internal.missingRequiredFields(status, "status");
            }
            return new SubscribeResponse(status, content, unsub_flag, super.buildUnknownFields());
        }
    }

    /**
     * encodedSize must count exactly the bytes encode writes, in the same field order, since the
     * size is used for the length prefix when this message is nested.
     */
    private static final class ProtoAdapter_SubscribeResponse extends ProtoAdapter<SubscribeResponse> {
        public ProtoAdapter_SubscribeResponse() {
            super(FieldEncoding.LENGTH_DELIMITED, SubscribeResponse.class);
        }

        @Override
        public int encodedSize(SubscribeResponse value) {
            // Each Content is sized as its own tag-2 record through asRepeated(). A null
            // unsub_flag adds nothing, and unknown fields count by their raw byte length.
            return INT32.encodedSizeWithTag(1, value.status)
                    + Content.ADAPTER.asRepeated().encodedSizeWithTag(2, value.content)
                    + BOOL.encodedSizeWithTag(3, value.unsub_flag)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, SubscribeResponse value) throws IOException {
            INT32.encodeWithTag(writer, 1, value.status);
            // One tag-2 record per list entry, so an empty list writes nothing.
            Content.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.content);
            BOOL.encodeWithTag(writer, 3, value.unsub_flag);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public SubscribeResponse decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            // beginMessage and endMessage bound the read to this message's length; nextTag returns
            // -1 at that boundary.
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1;) {
                switch (tag) {
                    // A repeated tag 1 or 3 overwrites the earlier value, so the last occurrence
                    // wins. Tag 2 instead appends, keeping entries in wire order.
                    case 1: builder.status(INT32.decode(reader)); break;
                    case 2: builder.content.add(Content.ADAPTER.decode(reader)); break;
                    case 3: builder.unsub_flag(BOOL.decode(reader)); break;
                    default: {
                        // Unrecognised tags are read with the raw adapter for their wire type and
                        // kept, so encode can write them back unchanged.
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                        builder.addUnknownField(tag, fieldEncoding, value);
                    }
                }
            }
            reader.endMessage(token);
            // Throws here if no tag 1 was read.
            return builder.build();
        }

        @Override
        public SubscribeResponse redact(SubscribeResponse value) {
            Builder builder = value.newBuilder();
            // Redacts each nested entry in place on the builder's copy and drops unknown fields.
            // No field here is marked redacted, so the known values are kept.
            Internal.redactElements(builder.content, Content.ADAPTER);
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    /**
     * One entry of the response list. All three fields are optional and may be null, unlike the
     * outer status.
     */
    public static final class Content extends Message<Content, Content.Builder> {
        public static final ProtoAdapter<Content> ADAPTER = new ProtoAdapter_Content();

        private static final long serialVersionUID = 0L;

        public static final String DEFAULT_APP = "";

        public static final String DEFAULT_PUSHID = "";

        public static final Integer DEFAULT_STATUS = 0;

        @WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#INT32"
        )
        public final Integer status;

        @WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String app;

        @WireField(
                tag = 3,
                adapter = "com.squareup.wire.ProtoAdapter#STRING"
        )
        public final String pushid;

        public Content(Integer status, String app, String pushid) {
            this(status, app, pushid, ByteString.EMPTY);
        }

        public Content(Integer status, String app, String pushid, ByteString unknownFields) {
            super(ADAPTER, unknownFields);
            this.status = status;
            this.app = app;
            this.pushid = pushid;
        }

        @Override
		public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof Content)) return false;
            Content o = (Content) other;
            return unknownFields().equals(o.unknownFields())
                    && Internal.equals(status, o.status)
                    && Internal.equals(app, o.app)
                    && Internal.equals(pushid, o.pushid);
        }

        @Override
		public int hashCode() {
            // Same lazy hash caching as the outer message, but every field is null-checked since
            // none is required.
            int result = hashCode;
            if (result == 0) {
                result = unknownFields().hashCode();
                result = result * 37 + (status != null ? status.hashCode() : 0);
                result = result * 37 + (app != null ? app.hashCode() : 0);
                result = result * 37 + (pushid != null ? pushid.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        @Override
        public Builder newBuilder() {
            Builder builder = new Builder();
            builder.status = status;
            builder.app = app;
            builder.pushid = pushid;
            builder.addUnknownFields(unknownFields());
            return builder;
        }

        @Override
		public String toString() {
            // With every field null the buffer is empty, and the replace below still gives
            // "Content{}" because its end index is clamped to the buffer length.
            StringBuilder builder = new StringBuilder();
            if (status != null) builder.append(", status=").append(status);
            if (app != null) builder.append(", app=").append(app);
            if (pushid != null) builder.append(", pushid=").append(pushid);
            return builder.replace(0, 2, "Content{").append('}').toString();
        }

        public static final class Builder extends Message.Builder<Content, Builder> {
            public Integer status;
            public String app;
            public String pushid;

            public Builder() {
            }

            public Builder status(Integer status) {
                this.status = status;
                return this;
            }

            public Builder app(String app) {
                this.app = app;
                return this;
            }

            public Builder pushid(String pushid) {
                this.pushid = pushid;
                return this;
            }

            @Override
            public Content build() {
                // No required field, so this never throws; an empty builder yields a Content with
                // all fields null.
                return new Content(status, app, pushid, super.buildUnknownFields());
            }
        }

        private static final class ProtoAdapter_Content extends ProtoAdapter<Content> {
            public ProtoAdapter_Content() {
                super(FieldEncoding.LENGTH_DELIMITED, Content.class);
            }

            @Override
            public int encodedSize(Content value) {
                return INT32.encodedSizeWithTag(1, value.status)
                        + STRING.encodedSizeWithTag(2, value.app)
                        + STRING.encodedSizeWithTag(3, value.pushid)
                        + value.unknownFields().size();
            }

            @Override
            public void encode(ProtoWriter writer, Content value) throws IOException {
                INT32.encodeWithTag(writer, 1, value.status);
                STRING.encodeWithTag(writer, 2, value.app);
                STRING.encodeWithTag(writer, 3, value.pushid);
                writer.writeBytes(value.unknownFields());
            }

            @Override
            public Content decode(ProtoReader reader) throws IOException {
                Builder builder = new Builder();
                long token = reader.beginMessage();
                for (int tag; (tag = reader.nextTag()) != -1;) {
                    switch (tag) {
                        case 1: builder.status(INT32.decode(reader)); break;
                        case 2: builder.app(STRING.decode(reader)); break;
                        case 3: builder.pushid(STRING.decode(reader)); break;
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
                Builder builder = value.newBuilder();
                // Only unknown fields are dropped; status, app and pushid are kept.
                builder.clearUnknownFields();
                return builder.build();
            }
        }
    }
}
