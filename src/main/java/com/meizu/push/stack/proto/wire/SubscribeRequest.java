/*
 * Defines a protobuf subscription request holding a repeated list of app strings (tag 1) and an
 * optional boolean flag (tag 2), using the Wire runtime. The message keeps an immutable copy of
 * the list, while the Builder works on a mutable list. Decoding appends directly to that list and
 * then calls build(), which copies it. No field is required, so every well-formed payload builds,
 * and unknown tags are preserved for re-encoding.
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
 * 订阅请求
 */
public final class SubscribeRequest
        extends Message<SubscribeRequest, SubscribeRequest.Builder> {
    private static final long serialVersionUID = 0L;

    public static final ProtoAdapter<SubscribeRequest> ADAPTER = new ProtoAdapter_SubscribeRequest();

    /**
     * The default is not applied: a payload without tag 2 decodes with unsub_flag null, not false.
     */
    public static final Boolean DEFAULT_UNSUB_FLAG = false;

    /**
     * 订阅的APP列表
     */
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REPEATED
    )
    public final List<String> app;

    /**
     * 若此标记为true标志为取消订阅
     * 默认为false
     */
    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#BOOL"
    )
    public final Boolean unsub_flag;

    public SubscribeRequest(List<String> app, Boolean unsub_flag) {
        this(app, unsub_flag, ByteString.EMPTY);
    }

    public SubscribeRequest(List<String> app, Boolean unsub_flag, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        // An immutable copy is stored, so later changes to the caller's list do not show up in
        // this message.
        this.app = Internal.immutableCopyOf("app", app);
        this.unsub_flag = unsub_flag;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SubscribeRequest)) return false;
        SubscribeRequest o = (SubscribeRequest) other;
        // List equality is order-sensitive: the same apps in a different order make two requests
        // unequal.
        return unknownFields().equals(o.unknownFields())
                && app.equals(o.app)
                && Internal.equals(unsub_flag, o.unsub_flag);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + app.hashCode();
            result = result * 37 + (unsub_flag != null ? unsub_flag.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        // The builder gets a mutable copy, so adding to or removing from builder.app leaves this
        // message untouched.
        builder.app = Internal.copyOf("app", app);
        builder.unsub_flag = unsub_flag;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // An empty app list is omitted. With no apps and a null flag, the output is
        // "SubscribeRequest{}".
        if (!app.isEmpty()) builder.append(", app=").append(app);
        if (unsub_flag != null) builder.append(", unsub_flag=").append(unsub_flag);
        return builder.replace(0, 2, "SubscribeRequest{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<SubscribeRequest, Builder> {
        public List<String> app;

        public Boolean unsub_flag;

        public Builder() {
            // The builder starts with an empty mutable list so decode can append each app directly
            // without calling app(List).
            app = Internal.newMutableList();
        }

        public Builder app(List<String> app) {
            // Elements are checked for null, but the given list itself is kept, not copied. Edits
            // to that list made before build() therefore appear in the built message.
            Internal.checkElementsNotNull(app);
            this.app = app;
            return this;
        }

        public Builder unsub_flag(Boolean unsub_flag) {
            this.unsub_flag = unsub_flag;
            return this;
        }

        @Override
        public SubscribeRequest build() {
            // The constructor makes the immutable copy of app, so one builder can be built more
            // than once without the results sharing a list.
            return new SubscribeRequest(app, unsub_flag, super.buildUnknownFields());
        }
    }

    private static final class ProtoAdapter_SubscribeRequest extends ProtoAdapter<SubscribeRequest> {
        public ProtoAdapter_SubscribeRequest() {
            super(FieldEncoding.LENGTH_DELIMITED, SubscribeRequest.class);
        }

        @Override
        public SubscribeRequest decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1:
                        // Each tag 1 record adds one app in wire order. Duplicate names are kept,
                        // and a second tag 2 overwrites the earlier flag.
                        builder.app.add(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 2:
                        builder.unsub_flag(ProtoAdapter.BOOL.decode(reader));
                        break;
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
        public void encode(ProtoWriter writer, SubscribeRequest value) throws IOException {
            // The list is written as one tag 1 record per element, so an empty list adds no bytes.
            // A null flag is skipped.
            ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.app);
            ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.unsub_flag);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(SubscribeRequest value) {
            // This must match encode exactly, since it becomes the length prefix when the request
            // is nested.
            return ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.app)
                    + ProtoAdapter.BOOL.encodedSizeWithTag(2, value.unsub_flag)
                    + value.unknownFields().size();
        }

        @Override
        public SubscribeRequest redact(SubscribeRequest value) {
            // Only unknown fields are cleared; the app list and the flag are copied unchanged.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
