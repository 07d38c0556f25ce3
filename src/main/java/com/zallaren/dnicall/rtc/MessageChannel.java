/*
 * Carries WebRTC signalling over a WebSocket opened for one local id. The constructor connects at
 * once; on open it asks the RtcAndroid callback to create an offer and then reports the open. Each
 * incoming frame holds a JSON string in its "data" field, which is parsed again and routed as an
 * offer, an answer or an ICE candidate. sendData wraps outgoing payloads with the target user's
 * id.
 */
package com.zallaren.dnicall.rtc;

import android.util.Log;

import com.zallaren.dnicall.Constants;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class MessageChannel {

	private String wsUri;

	//接口
	private RtcAndroid activity;
	
	private String tag = "Dni MessageChannel";

	private WebSocketClient ws;

	/**
	 * Connects immediately, so the callbacks can fire before the caller keeps the returned object.
	 */
	public MessageChannel(RtcAndroid act, String selfId) {
		this.activity = act;
		startWS(selfId);
    }
	
	public void close() {
		ws.close();
	}
	

	public void sendData(JSONObject data, String otherId) {
		JSONObject msg = new JSONObject();
		try {
			msg.put("type", "webrct");
			msg.put("userId", otherId);
			msg.put("transfer", "true");
			msg.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ws.send(msg.toString());
	}

	private void startWS(String selfId) {
		String wsUrl = Constants.webContext + "websocket/" + selfId;
		wsUrl = wsUrl.replace("http", "ws");
		URI wsUri = null;
		try {
			wsUri = new URI(wsUrl);
		} catch (Exception e) {
		}
		Log.d(tag, "start ws");
		ws = new WebSocketClient(wsUri) {

			// Runs on the socket's own thread; createOffer is called before onWsOpen.
			public void onOpen(ServerHandshake handshakedata) {
				Log.e(tag, "ws onOpen");
				activity.createOffer();
				activity.onWsOpen();
			}

			public void onMessage(String data) {
				Log.e(tag, "ws onMessage");

				try {
					JSONObject jsonObj = new JSONObject(data);
					// The payload is a JSON string inside the frame, hence the second parse.
					data = jsonObj.getString("data");
					jsonObj = new JSONObject(data);
					Log.e(tag, jsonObj.toString());
					if (jsonObj.has("type")) {
						String type = jsonObj.getString("type");
						// Read for every typed message, so one without "sdp" throws and is dropped
						// by the catch; types other than answer and offer are ignored.
						String sdp = jsonObj.getString("sdp");

						if ("answer".equals(type)) {
							SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
							Log.e(tag, "get answer ");

							activity.onVideoAnswer(answer);
						} else if ("offer".equals(type)) {
							SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp);
							Log.e(tag, "get offer ");
							
							activity.onVideoOffer(offer);
						}
					} else if (jsonObj.has("candidate")) {
						Log.e(tag, "get candidate ");
						String candidate = jsonObj.getString("candidate");
						Integer sdpMLineIndex = jsonObj.getInt("sdpMLineIndex");
						String sdpMid = jsonObj.getString("sdpMid");

						IceCandidate ic = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
						activity.addIceCandidate(ic);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onClose(int code, String reason, boolean remote) {
				Log.e(tag, "ws onClose");
			}

			public void onError(Exception ex) {
				Log.e(tag, "ws onError");
			}
		};

		ws.connect();
	}
}
