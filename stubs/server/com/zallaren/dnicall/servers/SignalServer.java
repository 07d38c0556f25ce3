// Stands in for the app's WebRTC signalling server (webContext + "websocket/" + id, ws scheme):
// keeps one socket per id and hands each "webrct" transfer to the socket of its receiver.
package com.zallaren.dnicall.servers;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalServer extends WebSocketServer {
	// id (the last part of /dni/websocket/<id>) -> its socket
	public final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
	private final CountDownLatch started = new CountDownLatch(1);

	public SignalServer() throws InterruptedException {
		super(new InetSocketAddress("127.0.0.1", 0));
		setReuseAddr(true);
		start();
		started.await();
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		String path = handshake.getResourceDescriptor();
		String id = path.substring(path.lastIndexOf('/') + 1);
		conn.setAttachment(id);
		sockets.put(id, conn);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		if (conn.getAttachment() != null) {
			sockets.remove(conn.<String>getAttachment(), conn);
		}
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		try {
			JSONObject msg = new JSONObject(text);
			if ("webrct".equals(msg.optString("type")) && "true".equals(msg.optString("transfer"))) {
				WebSocket to = sockets.get(msg.getString("userId"));
				if (to != null) {
					// the receiver parses "data" a second time, so it goes as text
					to.send(new JSONObject().put("data", msg.getJSONObject("data").toString()).toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}
}
