// Stands in for WeChat's sign-in service (Constants.wxLoginServer, /sns/): trades an auth code for
// an access token and answers the signed-in account's user info; it knows only the accounts a test
// or the start example gives it.
package com.zallaren.dnicall.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Backs the sign-in endpoints with maps: addAccount issues a single-use code, access_token swaps
 * it for a token, and userinfo answers only if that token's account has the given openid.
 */
public class WxLoginServer {
	public static class Account {
		public String openId, nickname, province, city, country = "CN", headimgurl = "", language = "zh_CN";
		public int sex; // 1 male, 2 female
	}

	public final Map<String, Account> accounts = new ConcurrentHashMap<>(); // by openId
	private final Map<String, Account> codes = new ConcurrentHashMap<>(); // each code is used once
	private final Map<String, Account> tokens = new ConcurrentHashMap<>();
	private final HttpServer server;

	public WxLoginServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sns/", exchange -> {
			Map<String, String> p = ApiServer.params(exchange);
			String path = exchange.getRequestURI().getPath();
			try {
				JSONObject answer;
				if (path.equals("/sns/oauth2/access_token")) {
					// Only code is read; appid, secret and grant_type, which WeChat requires, are
					// ignored.
					answer = token(codes.remove(String.valueOf(p.get("code"))));
				} else if (path.equals("/sns/userinfo")) {
					answer = userInfo(tokens.get(String.valueOf(p.get("access_token"))), p.get("openid"));
				} else {
					ApiServer.reply(exchange, 404, "no path " + path);
					return;
				}
				ApiServer.reply(exchange, 200, answer.toString());
			} catch (Exception e) {
				ApiServer.reply(exchange, 400, String.valueOf(e));
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// Adds (or replaces) an account and returns a fresh auth code that signs it in.
	public String addAccount(String openId, String nickname, int sex, String province, String city) {
		Account account = new Account();
		account.openId = openId;
		account.nickname = nickname;
		account.sex = sex;
		account.province = province;
		account.city = city;
		accounts.put(openId, account);
		String code = UUID.randomUUID().toString();
		codes.put(code, account);
		return code;
	}

	private JSONObject token(Account account) throws Exception {
		if (account == null) {
			return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, account);
		return new JSONObject().put("access_token", token).put("expires_in", 7200)
				.put("refresh_token", UUID.randomUUID().toString()).put("openid", account.openId)
				.put("scope", "snsapi_userinfo");
	}

	private JSONObject userInfo(Account account, String openId) throws Exception {
		if (account == null || !account.openId.equals(openId)) {
			return new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential");
		}
		return new JSONObject().put("openid", account.openId).put("nickname", account.nickname)
				.put("sex", account.sex).put("province", account.province).put("city", account.city)
				.put("country", account.country).put("headimgurl", account.headimgurl)
				.put("language", account.language);
	}

	public void stop() {
		server.stop(0);
	}
}
