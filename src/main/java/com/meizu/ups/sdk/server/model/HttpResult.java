/*
 * Wraps the result of a server HTTP call as an immutable object holding code, message, value and
 * an optional msgId. Instances are made only through Builder, most directly by Builder.fromJson,
 * which copies the fields out of a parsed JSON response and then builds.
 */
package com.meizu.ups.sdk.server.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public final class HttpResult implements Serializable {

  private static final long serialVersionUID = 8030699726843716781L;
  /**
   * 状态码
   */
  private final String code;
  /**
   * 错误描述
   */
  private final String message;
  /**
   * 返回的json结果
   */
  private final String value;
  /**
   * 推送id
   */
  private final String msgId;

  /**
   * Copies the builder's current fields, so later changes to the builder do not affect this
   * instance.
   */
  private HttpResult(Builder b) {
    this.code = b.code;
    this.message = b.message;
    this.value = b.value;
    this.msgId = b.msgId;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public String getValue() {
    return value;
  }

  public String getMsgId() {
    return msgId;
  }

  @Override
  public String toString() {
    return "HttpResult{" +
        "code='" + code + '\'' +
        ", message='" + message + '\'' +
        ", value='" + value + '\'' +
        '}';
  }

  public static final class Builder {

    private String code;
    private String message;
    private String value;
    private String msgId;

    /**
     * 通过json转换
     */
    public HttpResult fromJson(JSONObject json) {
      // A missing key yields null for code, message and value.
      this.code = json.getString("code");
      this.message = json.getString("message");
      this.value = json.getString("value");
      // Without a "msgId" key, msgId keeps whatever an earlier call set on this same builder, and
      // stays null on a fresh builder.
      if (json.containsKey("msgId")) {
        this.msgId = json.getString("msgId");
      }
      return build();
    }

    public HttpResult build() {
      return new HttpResult(this);
    }
  }
}
