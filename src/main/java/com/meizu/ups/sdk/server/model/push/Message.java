/*
 * Abstract base for push messages that carries a nullable appId.
 */
package com.meizu.ups.sdk.server.model.push;

import java.io.Serializable;

/**
 * 推送消息的抽象类
 */
public abstract class Message implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Boxed, so it stays null until setAppId is called.
   */
  private Long appId;

  public static long getSerialVersionUID() {
    return serialVersionUID;
  }



  public Long getAppId() {
    return appId;
  }

  public void setAppId(Long appId) {
    this.appId = appId;
  }

}
