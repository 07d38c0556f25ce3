/*
 * Defines an immutable protocol-buffer message built on the Wire runtime. It holds an optional
 * int32 status, optional nonce, realm, redirect_url, rule and salt strings, and a repeated list of
 * Param entries. Values are set on a Builder and frozen by build(), which checks no required field
 * and so does not reject a message for missing values. The nested adapter decodes tags 1 to 7 into
 * a fresh Builder and keeps any other tag as an unknown field. It encodes the known tags in order,
 * followed by those preserved unknown bytes.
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

public final class AuthResponse extends Message<AuthResponse, AuthResponse.Builder> {
  public static final ProtoAdapter<AuthResponse> ADAPTER = new ProtoAdapter_AuthResponse();

  private static final long serialVersionUID = 0L;

  /**
   * None of the DEFAULT_ values is applied by decode or build, so an absent status stays null, not
   * 0.
   */
  public static final Integer DEFAULT_STATUS = 0;

  public static final String DEFAULT_NONCE = "";

  public static final String DEFAULT_REALM = "";

  public static final String DEFAULT_REDIRECT_URL = "";

  public static final String DEFAULT_RULE = "";

  public static final String DEFAULT_SALT = "";

  /**
   * Boxed so that null marks an absent tag. An explicit 0 is non-null and is still written by
   * encode.
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT32"
  )
  public final Integer status;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String nonce;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String realm;

  @WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String redirect_url;

  @WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String rule;

  @WireField(
      tag = 6,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String salt;

  /**
   * Repeated tag 7: each wire occurrence adds one element in input order, and duplicates are kept.
   */
  @WireField(
      tag = 7,
      adapter = "com.meizu.push.stack.proto.wire.Param#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<Param> other_info;

  public AuthResponse(Integer status, String nonce, String realm, String redirect_url,
      String rule, String salt, List<Param> other_info) {
    this(status, nonce, realm, redirect_url, rule, salt, other_info, ByteString.EMPTY);
  }

  /**
   * Constructor used by build(). The list is copied into an immutable one, so later changes to the
   * source list do not affect this message.
   */
  public AuthResponse(Integer status, String nonce, String realm, String redirect_url,
      String rule, String salt, List<Param> other_info, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.status = status;
    this.nonce = nonce;
    this.realm = realm;
    this.redirect_url = redirect_url;
    this.rule = rule;
    this.salt = salt;
    this.other_info = Internal.immutableCopyOf("other_info", other_info);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AuthResponse)) return false;
    AuthResponse o = (AuthResponse) other;
    // Preserved unknown bytes take part in equality, as well as every known field.
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(status, o.status)
        && Internal.equals(nonce, o.nonce)
        && Internal.equals(realm, o.realm)
        && Internal.equals(redirect_url, o.redirect_url)
        && Internal.equals(rule, o.rule)
        && Internal.equals(salt, o.salt)
        && other_info.equals(o.other_info);
  }

  @Override
  public int hashCode() {
    // Caches the hash in the inherited field, with 0 meaning not yet computed. A hash that is
    // itself 0 is recomputed on each call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (status != null ? status.hashCode() : 0);
      result = result * 37 + (nonce != null ? nonce.hashCode() : 0);
      result = result * 37 + (realm != null ? realm.hashCode() : 0);
      result = result * 37 + (redirect_url != null ? redirect_url.hashCode() : 0);
      result = result * 37 + (rule != null ? rule.hashCode() : 0);
      result = result * 37 + (salt != null ? salt.hashCode() : 0);
      result = result * 37 + other_info.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.status = status;
    builder.nonce = nonce;
    builder.realm = realm;
    builder.redirect_url = redirect_url;
    builder.rule = rule;
    builder.salt = salt;
    // Mutable copy, so that builder edits do not touch this message's immutable list.
    builder.other_info = Internal.copyOf("other_info", other_info);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public String toString() {
    // Each part starts with ", ", and the first two characters are later replaced by the prefix.
    // With every field null and the list empty, the buffer is empty and the replace only inserts
    // the prefix, giving AuthResponse{}. With only status 0 set, the result is
    // AuthResponse{status=0}.
    StringBuilder builder = new StringBuilder();
    if (status != null) builder.append(", status=").append(status);
    if (nonce != null) builder.append(", nonce=").append(nonce);
    if (realm != null) builder.append(", realm=").append(realm);
    if (redirect_url != null) builder.append(", redirect_url=").append(redirect_url);
    if (rule != null) builder.append(", rule=").append(rule);
    if (salt != null) builder.append(", salt=").append(salt);
    if (!other_info.isEmpty()) builder.append(", other_info=").append(other_info);
    return builder.replace(0, 2, "AuthResponse{").append('}').toString();
  }

  private static final class ProtoAdapter_AuthResponse extends ProtoAdapter<AuthResponse> {
    public ProtoAdapter_AuthResponse() {
      super(FieldEncoding.LENGTH_DELIMITED, AuthResponse.class);
    }

    @Override
    public AuthResponse decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      // The token from beginMessage must be passed to endMessage to close this length-delimited
      // region; nextTag returns -1 at its end.
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // A repeated scalar tag overwrites the earlier value, so the last occurrence wins.
          case 1: builder.status(ProtoAdapter.INT32.decode(reader)); break;
          case 2: builder.nonce(ProtoAdapter.STRING.decode(reader)); break;
          case 3: builder.realm(ProtoAdapter.STRING.decode(reader)); break;
          case 4: builder.redirect_url(ProtoAdapter.STRING.decode(reader)); break;
          case 5: builder.rule(ProtoAdapter.STRING.decode(reader)); break;
          case 6: builder.salt(ProtoAdapter.STRING.decode(reader)); break;
          // Appends one element per occurrence instead of replacing the list.
          case 7: builder.other_info.add(Param.ADAPTER.decode(reader)); break;
          default: {
            // Unrecognized tags are read raw according to their wire encoding and kept, so encode
            // can write them back.
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      // No field is required, so build() has nothing to reject here.
      return builder.build();
    }

    @Override
    public void encode(ProtoWriter writer, AuthResponse value) throws IOException {
      // Null fields are skipped by encodeWithTag. Unknown fields go after all known tags,
      // regardless of where they appeared in the input.
      ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status);
      ProtoAdapter.STRING.encodeWithTag(writer, 2, value.nonce);
      ProtoAdapter.STRING.encodeWithTag(writer, 3, value.realm);
      ProtoAdapter.STRING.encodeWithTag(writer, 4, value.redirect_url);
      ProtoAdapter.STRING.encodeWithTag(writer, 5, value.rule);
      ProtoAdapter.STRING.encodeWithTag(writer, 6, value.salt);
      Param.ADAPTER.asRepeated().encodeWithTag(writer, 7, value.other_info);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public int encodedSize(AuthResponse value) {
      // Must agree exactly with encode, because it supplies the length prefix when this message is
      // embedded.
      return ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
          + ProtoAdapter.STRING.encodedSizeWithTag(2, value.nonce)
          + ProtoAdapter.STRING.encodedSizeWithTag(3, value.realm)
          + ProtoAdapter.STRING.encodedSizeWithTag(4, value.redirect_url)
          + ProtoAdapter.STRING.encodedSizeWithTag(5, value.rule)
          + ProtoAdapter.STRING.encodedSizeWithTag(6, value.salt)
          + Param.ADAPTER.asRepeated().encodedSizeWithTag(7, value.other_info)
          + value.unknownFields().size();
    }

    @Override
    public AuthResponse redact(AuthResponse value) {
      Builder builder = value.newBuilder();
      Internal.redactElements(builder.other_info, Param.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  /**
   * Fields can be set directly or through the fluent setters. build() applies no checks of its
   * own.
   */
  public static final class Builder extends Message.Builder<AuthResponse, Builder> {
    public Integer status;

    public String nonce;

    public String realm;

    public String redirect_url;

    public String rule;

    public String salt;

    public List<Param> other_info;

    public Builder() {
      other_info = Internal.newMutableList();
    }

    public Builder status(Integer status) {
      this.status = status;
      return this;
    }

    public Builder nonce(String nonce) {
      this.nonce = nonce;
      return this;
    }

    public Builder realm(String realm) {
      this.realm = realm;
      return this;
    }

    public Builder redirect_url(String redirect_url) {
      this.redirect_url = redirect_url;
      return this;
    }

    public Builder rule(String rule) {
      this.rule = rule;
      return this;
    }

    public Builder salt(String salt) {
      this.salt = salt;
      return this;
    }

    /**
     * Rejects null elements but keeps the caller's list by reference until build() copies it, so
     * edits made before build() are included.
     */
    public Builder other_info(List<Param> other_info) {
      Internal.checkElementsNotNull(other_info);
      this.other_info = other_info;
      return this;
    }

    @Override
    public AuthResponse build() {
      return new AuthResponse(status, nonce, realm, redirect_url, rule, salt, other_info, super.buildUnknownFields());
    }
  }
}
