// Stands in for the app's HTTP API under Constants.webContext (/dni/): sign-in, call counters and
// flags, prices, charging, profit, call records, stream addresses, device info and pushes, kept
// in memory per user.
package com.zallaren.dnicall.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
	public static class User {
		public int id;
		public String name, qqId, openId;
		public String aesKey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		public double balance, profit;
		public int videoPrice, audioPrice, requestTotal, acceptTotal;
		public boolean inCall, inLive;
		public String pushType = "", pushId = "", model, rom, version;
		public final List<JSONObject> callRecords = new ArrayList<>();
		public final List<String[]> pushes = new ArrayList<>(); // {title, content} asked for this user
	}

	public final Map<Integer, User> users = new ConcurrentHashMap<>();
	private final HttpServer server;

	public ApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dni/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring("/dni/".length());
			try {
				String answer = answer(path, params(exchange));
				reply(exchange, answer == null ? 404 : 200, answer == null ? "no path " + path : answer);
			} catch (Exception e) {
				reply(exchange, 400, String.valueOf(e));
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public User addUser(int id, String name) {
		User user = new User();
		user.id = id;
		user.name = name;
		users.put(id, user);
		return user;
	}

	private synchronized String answer(String path, Map<String, String> p) throws Exception {
		User user;
		JSONObject data;
		switch (path) {
		case "login/qqlogin":
			return login(u -> p.get("qqId").equals(u.qqId));
		case "login/wxlogin":
			return login(u -> p.get("openId").equals(u.openId));
		case "user/addRequestTotal":
			user(p, "userId").requestTotal++;
			return "ok";
		case "user/addAccpetTotal":
			user(p, "id").acceptTotal++;
			return "ok";
		case "user/setInCall":
		case "user/resetInCall":
			user(p, "id").inCall = path.equals("user/setInCall");
			return "ok";
		case "live/setInLive":
		case "live/resetInLive":
			user(p, "userId").inLive = path.equals("live/setInLive");
			return "ok";
		case "user/getVideoPrice":
			return String.valueOf(user(p, "userId").videoPrice);
		case "user/getAudioPrice":
			return String.valueOf(user(p, "userId").audioPrice);
		case "charging/transfer":
			user = user(p, "id");
			data = decrypt(user, p.get("data"));
			User to = user(data.getString("toId"));
			double price = data.getDouble("price");
			boolean paid = user.balance >= price;
			if (paid) {
				user.balance -= price;
				to.profit += price;
			}
			return new JSONObject().put("result", paid).put("remaining", user.balance).toString();
		case "user/profit":
			user = user(p, "id");
			decrypt(user, p.get("data"));
			return String.valueOf(user.profit);
		case "callrecord/addCallRecord":
			user = user(p, "id");
			user.callRecords.add(decrypt(user, p.get("data")));
			return "ok";
		case "common/pushURL":
		case "common/playURL":
			return "rtmp://127.0.0.1/live/" + user(p, "userId").id;
		case "user/updateDeviceInfo":
			user = user(p, "userId");
			user.model = p.get("model");
			user.rom = p.get("rom");
			user.version = p.get("version");
			return "ok";
		case "user/uploadPush":
			user = user(p, "userId");
			user.pushType = p.get("pushType");
			user.pushId = p.get("pushId");
			return "ok";
		case "user/sendPush":
			user(p, "userId").pushes.add(new String[] { p.get("title"), p.get("content") });
			return "ok";
		default:
			return null;
		}
	}

	private String login(Predicate<User> account) throws Exception {
		for (User u : users.values()) {
			if (account.test(u)) {
				return new JSONObject().put("status", "ok").put("userId", u.id).put("userName", u.name)
						.put("aesKey", u.aesKey).toString();
			}
		}
		return new JSONObject().put("status", "unregistered").toString();
	}

	private User user(Map<String, String> p, String key) {
		return user(p.get(key));
	}

	private User user(String id) {
		User user = users.get(Integer.valueOf(id));
		if (user == null) {
			throw new IllegalArgumentException("no user " + id);
		}
		return user;
	}

	// AES/ECB/PKCS5Padding with the user's aesKey, Base64 text; a payload naming another userId is refused
	private static JSONObject decrypt(User user, String data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(user.aesKey.getBytes(UTF_8), "AES"));
		JSONObject json = new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), UTF_8));
		if (json.optInt("userId", user.id) != user.id) {
			throw new SecurityException("userId " + json.get("userId") + " is not " + user.id);
		}
		return json;
	}

	// query params and application/x-www-form-urlencoded body
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return params;
	}

	static void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
