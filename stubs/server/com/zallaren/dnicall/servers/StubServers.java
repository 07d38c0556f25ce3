// Stands in for the app's whole server side on loopback: starts the relay, signalling, API and
// WeChat sign-in stand-ins and points Constants at them.
package com.zallaren.dnicall.servers;

import com.zallaren.dnicall.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class StubServers {
	public final RelayServer relay;
	public final SignalServer signal;
	public final ApiServer api;
	public final WxLoginServer wx;
	// MessageChannel builds the websocket address from webContext, so the signalling server has to
	// answer on the API's host and port: this front port hands each connection to the signalling
	// server when it asks for a websocket upgrade and to the API otherwise.
	private final ServerSocket web;

	public StubServers() throws Exception {
		relay = new RelayServer();
		signal = new SignalServer();
		api = new ApiServer();
		wx = new WxLoginServer();
		web = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				try {
					Socket client = web.accept();
					daemon(() -> route(client));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	public int webPort() {
		return web.getLocalPort();
	}

	public void pointAppAt() {
		Constants.webContext = "http://127.0.0.1:" + webPort() + "/dni/";
		Constants.dniMessageIp = "127.0.0.1";
		Constants.dniMessagePort = relay.getPort();
		Constants.wxLoginServer = "http://127.0.0.1:" + wx.getPort() + "/sns/";
	}

	private void route(Socket client) {
		try {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString(ISO_8859_1).endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					client.close();
					return;
				}
				head.write(b);
			}
			boolean upgrade = head.toString(ISO_8859_1).toLowerCase().contains("\nupgrade: websocket");
			Socket server = new Socket(InetAddress.getLoopbackAddress(), upgrade ? signal.getPort() : api.getPort());
			server.getOutputStream().write(head.toByteArray());
			pipe(in, server, client);
			pipe(server.getInputStream(), client, server);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void pipe(InputStream in, Socket to, Socket from) {
		daemon(() -> {
			byte[] bytes = new byte[8192];
			try {
				for (int n; (n = in.read(bytes)) > 0;) {
					to.getOutputStream().write(bytes, 0, n);
				}
			} catch (IOException e) {
			}
			try {
				to.close();
				from.close();
			} catch (IOException e) {
			}
		});
	}

	static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws Exception {
		web.close();
		relay.stop();
		signal.stop(1000);
		api.stop();
		wx.stop();
	}
}
