/*
 * Holds one message's target and sender ids and a JSON body built key by key, together with a
 * timer, a confirm listener, a confirmed flag and a counter starting at 5. getMessage serialises
 * the JSON body each time it is called.
 */
package com.zallaren.dnicall.service;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpMessage {
	private String message;
	private Integer messageId;
	private Integer toId;
	private Integer fromId;
	private JSONObject jobject = new JSONObject();
	public Timer sendTimer;
	public OnConfirmListener listener = null;
	public Boolean confirmed = false;
	public Integer messageSendCount = 5;
	
	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}

	/**
	 * Each setter creates the JSON object if it is null, so a setMessage(null) does not break
	 * them; getMessage would still throw on null.
	 */
	public void setMessageType(String type) {
		if(jobject == null){
			jobject = new JSONObject();
		}
		try {
			jobject.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setMessageData(String data) {
		if(jobject == null){
			jobject = new JSONObject();
		}
		try {
			jobject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setMessage(JSONObject message) {
		jobject = message;
	}
	public void setMessage(String key, String value) {
		if(jobject == null){
			jobject = new JSONObject();
		}
		try {
			jobject.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Caches the serialised text in message.
	 */
	public String getMessage() {
		message = jobject.toString();
		return message;
	}

	public Integer getToId() {
		return toId;
	}

	public void setToId(Integer toId) {
		this.toId = toId;
	}

	public Integer getFromId() {
		return fromId;
	}

	public void setFromId(Integer fromId) {
		this.fromId = fromId;
	}
	
	interface OnConfirmListener{
		void onConfirmed();
		void onTimeOut();
	}
}
