/*
 * Defines an immutable protocol-buffer message built on the Wire runtime. It holds a required uid,
 * optional username, nonce, realm and token strings, an Algorithm enum and a repeated list of
 * Param entries. Callers fill a Builder and call build(), which rejects a missing uid. The nested
 * adapter decodes by feeding each tag into a fresh Builder, and encodes tags 1 to 7 followed by
 * any preserved unknown fields. Unknown tags, and Algorithm numbers with no matching constant, are
 * kept as unknown fields, so decoding and then re-encoding does not drop them.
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

public final class AuthRequest extends Message<AuthRequest, AuthRequest.Builder> {
  /**
   * Single shared adapter, passed to the Message superclass for serialization and referenced by
   * messages that embed this one.
   */
  public static final ProtoAdapter<AuthRequest> ADAPTER = new ProtoAdapter_AuthRequest();

  private static final long serialVersionUID = 0L;

  /**
   * None of the DEFAULT_ values is applied by decode or build in this file, so a field absent from
   * the input stays null.
   */
  public static final String DEFAULT_UID = "";

  public static final String DEFAULT_USERNAME = "";

  public static final String DEFAULT_NONCE = "";

  public static final String DEFAULT_REALM = "";

  public static final String DEFAULT_TOKEN = "";

  public static final Algorithm DEFAULT_ALGORITHM = Algorithm.MD5_MEIZU;

  /**
   * Tag 1 is the only required field. build() throws when it is null, and equals, hashCode and
   * toString use it without a null check.
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.REQUIRED
  )
  public final String uid;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String username;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String nonce;

  @WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String realm;

  @WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String token;

  @WireField(
      tag = 6,
      adapter = "com.meizu.push.stack.proto.wire.AuthRequest$Algorithm#ADAPTER"
  )
  public final Algorithm algorithm;

  /**
   * Repeated tag 7: each occurrence on the wire adds one element, so the list keeps input order
   * and may hold duplicates.
   */
  @WireField(
      tag = 7,
      adapter = "com.meizu.push.stack.proto.wire.Param#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<Param> other_info;

  public AuthRequest(String uid, String username, String nonce, String realm, String token,
      Algorithm algorithm, List<Param> other_info) {
    this(uid, username, nonce, realm, token, algorithm, other_info, ByteString.EMPTY);
  }

  /**
   * Constructor used by build(). The list is copied into an immutable one, so later changes to the
   * caller's or a Builder's list do not reach this message.
   */
  public AuthRequest(String uid, String username, String nonce, String realm, String token,
      Algorithm algorithm, List<Param> other_info, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.uid = uid;
    this.username = username;
    this.nonce = nonce;
    this.realm = realm;
    this.token = token;
    this.algorithm = algorithm;
    this.other_info = Internal.immutableCopyOf("other_info", other_info);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AuthRequest)) return false;
    AuthRequest o = (AuthRequest) other;
    // Unknown fields are compared too, so two messages with the same known values but different
    // preserved unknown bytes are not equal.
    return unknownFields().equals(o.unknownFields())
        && uid.equals(o.uid)
        && Internal.equals(username, o.username)
        && Internal.equals(nonce, o.nonce)
        && Internal.equals(realm, o.realm)
        && Internal.equals(token, o.token)
        && Internal.equals(algorithm, o.algorithm)
        && other_info.equals(o.other_info);
  }

  @Override
  public int hashCode() {
    // Caches the hash in the inherited hashCode field, where 0 means not yet computed. A result
    // that happens to be 0 is recomputed on every call. A null optional field contributes 0 at its
    // step.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + uid.hashCode();
      result = result * 37 + (username != null ? username.hashCode() : 0);
      result = result * 37 + (nonce != null ? nonce.hashCode() : 0);
      result = result * 37 + (realm != null ? realm.hashCode() : 0);
      result = result * 37 + (token != null ? token.hashCode() : 0);
      result = result * 37 + (algorithm != null ? algorithm.hashCode() : 0);
      result = result * 37 + other_info.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.uid = uid;
    builder.username = username;
    builder.nonce = nonce;
    builder.realm = realm;
    builder.token = token;
    builder.algorithm = algorithm;
    // Gives the builder a mutable copy, because this message's list is immutable. Builder edits
    // such as add() then work without touching this message.
    builder.other_info = Internal.copyOf("other_info", other_info);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(", uid=").append(uid);
    if (username != null) builder.append(", username=").append(username);
    if (nonce != null) builder.append(", nonce=").append(nonce);
    if (realm != null) builder.append(", realm=").append(realm);
    if (token != null) builder.append(", token=").append(token);
    if (algorithm != null) builder.append(", algorithm=").append(algorithm);
    if (!other_info.isEmpty()) builder.append(", other_info=").append(other_info);
    // Each part is appended after a ", " separator, and the first two characters are then replaced
    // by the class prefix. For example, uid "u1" and token "t" give AuthRequest{uid=u1, token=t}.
    // Because uid is always appended, the replaced range is always that first separator.
    return builder.replace(0, 2, "AuthRequest{").append('}').toString();
  }

  private static final class ProtoAdapter_AuthRequest extends ProtoAdapter<AuthRequest> {
    public ProtoAdapter_AuthRequest() {
      super(FieldEncoding.LENGTH_DELIMITED, AuthRequest.class);
    }

    @Override
    public AuthRequest decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      // beginMessage returns a token that endMessage needs to close this length-delimited region;
      // nextTag returns -1 when the region ends.
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // A tag that repeats overwrites the earlier value through the setter, so the last
          // occurrence wins.
          case 1: builder.uid(ProtoAdapter.STRING.decode(reader)); break;
          case 2: builder.username(ProtoAdapter.STRING.decode(reader)); break;
          case 3: builder.nonce(ProtoAdapter.STRING.decode(reader)); break;
          case 4: builder.realm(ProtoAdapter.STRING.decode(reader)); break;
          case 5: builder.token(ProtoAdapter.STRING.decode(reader)); break;
          case 6: {
            try {
              builder.algorithm(Algorithm.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              // An Algorithm number with no constant, for example 7, is kept as unknown field (6,
              // VARINT, 7) so that encode writes it back instead of losing it.
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          // Appends one element per occurrence instead of replacing the list.
          case 7: builder.other_info.add(Param.ADAPTER.decode(reader)); break;
          default: {
            // Unrecognized tags are read raw according to their wire encoding and stored, so
            // encode can emit them again.
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      // build() throws here when tag 1 never appeared in the input.
      return builder.build();
    }

    @Override
    public void encode(ProtoWriter writer, AuthRequest value) throws IOException {
      // Null optional values are skipped by encodeWithTag. Unknown fields are written after all
      // known tags, so their original position among the known tags is not kept.
      ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uid);
      ProtoAdapter.STRING.encodeWithTag(writer, 2, value.username);
      ProtoAdapter.STRING.encodeWithTag(writer, 3, value.nonce);
      ProtoAdapter.STRING.encodeWithTag(writer, 4, value.realm);
      ProtoAdapter.STRING.encodeWithTag(writer, 5, value.token);
      Algorithm.ADAPTER.encodeWithTag(writer, 6, value.algorithm);
      Param.ADAPTER.asRepeated().encodeWithTag(writer, 7, value.other_info);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public int encodedSize(AuthRequest value) {
      // Must match encode byte for byte, because this size is used as the length prefix when the
      // message is embedded in another.
      return ProtoAdapter.STRING.encodedSizeWithTag(1, value.uid)
          + ProtoAdapter.STRING.encodedSizeWithTag(2, value.username)
          + ProtoAdapter.STRING.encodedSizeWithTag(3, value.nonce)
          + ProtoAdapter.STRING.encodedSizeWithTag(4, value.realm)
          + ProtoAdapter.STRING.encodedSizeWithTag(5, value.token)
          + Algorithm.ADAPTER.encodedSizeWithTag(6, value.algorithm)
          + Param.ADAPTER.asRepeated().encodedSizeWithTag(7, value.other_info)
          + value.unknownFields().size();
    }

    @Override
    public AuthRequest redact(AuthRequest value) {
      Builder builder = value.newBuilder();
      Internal.redactElements(builder.other_info, Param.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  /**
   * Wire numbers 0, 1 and 2 map to the three constants, and getValue returns the number written on
   * the wire.
   */
  public enum Algorithm implements WireEnum {
    MD5_MEIZU(0),

    MD5_DAA(1),

    MD5_FLYME(2);

    public static final ProtoAdapter<Algorithm> ADAPTER = new ProtoAdapter_Algorithm();

    private final int value;

    Algorithm(int value) {
      this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static Algorithm fromValue(int value) {
      switch (value) {
        case 0: return MD5_MEIZU;
        case 1: return MD5_DAA;
        case 2: return MD5_FLYME;
        default: return null;
      }
    }

    @Override
    public int getValue() {
      return value;
    }

    private static final class ProtoAdapter_Algorithm extends EnumAdapter<Algorithm> {
      ProtoAdapter_Algorithm() {
        super(Algorithm.class);
      }

      @Override
      protected Algorithm fromValue(int value) {
        // A null result for an unknown number makes EnumAdapter throw the
        // EnumConstantNotFoundException that decode catches.
        return Algorithm.fromValue(value);
      }
    }
  }

  /**
   * Fields can be set directly or through the fluent setters. Apart from null elements passed to
   * other_info(List), nothing is checked until build().
   */
  public static final class Builder extends Message.Builder<AuthRequest, Builder> {
    public String uid;

    public String username;

    public String nonce;

    public String realm;

    public String token;

    public Algorithm algorithm;

    public List<Param> other_info;

    public Builder() {
      other_info = Internal.newMutableList();
    }

    public Builder uid(String uid) {
      this.uid = uid;
      return this;
    }

    public Builder username(String username) {
      this.username = username;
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

    public Builder token(String token) {
      this.token = token;
      return this;
    }

    public Builder algorithm(Algorithm algorithm) {
      this.algorithm = algorithm;
      return this;
    }

    /**
     * Rejects null elements, then keeps the caller's list by reference, so edits made to that list
     * before build() are seen. build() takes an immutable copy.
     */
    public Builder other_info(List<Param> other_info) {
      Internal.checkElementsNotNull(other_info);
      this.other_info = other_info;
      return this;
    }

    @Override
    public AuthRequest build() {
      // Only uid is checked here; every other field may stay null.
      if (uid == null) {
        throw Internal.missingRequiredFields(uid, "uid");
      }
      return new AuthRequest(uid, username, nonce, realm, token, algorithm, other_info, super.buildUnknownFields());
    }
  }
}
