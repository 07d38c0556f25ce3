package com.zallaren.dnicall;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;
import com.zallaren.dnicall.servers.ApiServer;
import com.zallaren.dnicall.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in by WeChat, QQ and user id, sign-out, and push registration on a vivo ROM, each checked
 * against what the API server records and what lands in the "data" preferences.
 */
public class SignInTest extends Harness {

	/** J4: SendAuth goes to WeChat; its code comes back, a known account is signed in and home opens. */
	@Test
	public void weChatSignInSignsAKnownUserIn() throws Exception {
		// WeChat must be installed with the certificate the SDK checks before wxLoginJS can hand
		// SendAuth to it.
		installWeChat();
		ApiServer.User user = servers.api.addUser(21, "wei");
		// The openId links the server's user 21 to the WeChat account added below; both must use
		// the same "oWx21".
		user.openId = "oWx21";
		WebActivity select = signInPage();
		select.wxLoginJS();
		// Started activities of other packages are skipped until one for WeChat's package turns
		// up.
		Intent toWeChat = nextTo("com.tencent.mm");
		assertEquals("snsapi_userinfo", new SendAuth.Req(toWeChat.getExtras()).scope);

		// addAccount gives the code WeChat hands back; errCode 0 is an answer that went through.
		weChatAnswers(servers.wx.addAccount("oWx21", "Wei", 1, "广东", "深圳"), 0);
		WxBackActivity back = next(WxBackActivity.class);
		WebActivity home = next(WebActivity.class);
		assertTrue(home.webView.url.endsWith("/home.html"));
		// Both the sign-in page and the WeChat callback must close, so back does not return to
		// them.
		assertTrue(select.isFinishing() && back.isFinishing());
		SharedPreferences data = prefs();
		assertEquals("21", data.getString("userId", null));
		assertEquals("wei", data.getString("userName", null));
		// The AES key kept on the device must equal the one the server holds for this user.
		assertEquals(user.aesKey, data.getString("aesKey", null));
	}

	/** J4: a WeChat account the server does not know goes to regPage.html with its WeChat data. */
	@Test
	public void weChatSignInOfANewUserOpensRegistration() throws Exception {
		signInPage();
		// No user has openId "oWxNew", so the answer leads to registration instead of home.
		weChatAnswers(servers.wx.addAccount("oWxNew", "Lan", 2, "浙江", "杭州"), 0);
		next(WxBackActivity.class);
		WebActivity reg = next(WebActivity.class);
		assertTrue(reg.webView.url, reg.webView.url.startsWith(Constants.htmlPath + "regPage.html?openId=oWxNew&"));
		// Sex 2 from WeChat reaches the page as "female".
		assertTrue(reg.webView.url.contains("&nickname=Lan&sex=female"));
		// The city is UTF-8 percent-encoded in the query: "杭州" becomes %E6%9D%AD%E5%B7%9E.
		assertTrue(reg.webView.url.contains("&city=%E6%9D%AD%E5%B7%9E"));
		assertEquals("Lan", reg.getNickname());
		assertNull(prefs().getString("userId", null));
	}

	/** J4: a sign-in cancelled in WeChat, or a code WeChat's service refuses, closes the callback and signs nobody in. */
	@Test
	public void weChatCancelOrARefusedCodeSignsNobodyIn() {
		signInPage();
		// The code belongs to a real account, so only errCode -2, a sign-in cancelled in WeChat,
		// keeps anyone from being signed in.
		WXEntryActivity cancelled = weChatAnswers(servers.wx.addAccount("oWxC", "C", 1, "", ""), -2);
		// errCode 0, but a code the WeChat service does not know.
		WXEntryActivity refused = weChatAnswers("not-a-code", 0);
		waitFor("both callbacks closed", () -> cancelled.isFinishing() && refused.isFinishing());
		// A WxBackActivity with no userInfo extra must start nothing either.
		Robolectric.buildActivity(WxBackActivity.class, new Intent(app, WxBackActivity.class)).setup(); // no userInfo
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** J5: no QQ client gives nothing; QQ's answer signs a known user in, a new one goes to registration. */
	@Test
	public void qqSignIn() throws Exception {
		ApiServer.User user = servers.api.addUser(22, "qq22");
		user.qqId = "QQ22";
		WebActivity select = signInPage();
		select.qqLoginJs();
		waitFor("QQ's error", () -> true);
		// With no QQ answer set, qqLoginJs must start no activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		// The next QQ sign-in answers with openid "QQ22", which the server links to user 22.
		Tencent.answerLogin(new JSONObject().put("openid", "QQ22").put("access_token", "t").put("expires_in", "7776000"));
		select.qqLoginJs();
		qqAnswers(select);
		WebActivity home = next(WebActivity.class);
		assertTrue(home.webView.url.endsWith("/home.html"));
		assertEquals("22", prefs().getString("userId", null));
		assertEquals(user.aesKey, prefs().getString("aesKey", null));

		// An openid no user has; the user info below then fills the registration page.
		Tencent.answerLogin(new JSONObject().put("openid", "QQnew").put("access_token", "t").put("expires_in", "7776000"));
		// Gender "男" must arrive on the page as sex=male.
		UserInfo.answerUserInfo(new JSONObject().put("nickname", "Mei").put("gender", "男")
				.put("province", "湖南").put("city", "长沙"));
		// Started from home this time, since the earlier sign-in finished the sign-in page.
		home.qqLoginJs();
		qqAnswers(home);
		WebActivity reg = next(WebActivity.class);
		assertTrue(reg.webView.url, reg.webView.url.startsWith(Constants.htmlPath + "regPage.html?qqId=QQnew&"));
		assertTrue(reg.webView.url.contains("&nickname=Mei&sex=male"));
		assertEquals("male", reg.getSex());
	}

	/** J6: sign in by id starts the UDP service and home; sign out clears the push id and opens loginSelect. */
	@Test
	public void signInByIdAndSignOut() throws Exception {
		ApiServer.User user = servers.api.addUser(23, "id23");
		// A push registration on the server, so sign-out can be seen clearing it.
		user.pushType = "vivo";
		user.pushId = "reg23";
		WebActivity select = signInPage();
		select.storageSet("userId", "23");
		select.login("23");
		WebActivity home = next(WebActivity.class);
		assertTrue(home.webView.url.endsWith("/home.html"));
		assertTrue(select.isFinishing());
		// Signing in also registers user 23 at the UDP relay.
		waitForRelay(23);

		// home's log-out control forgets the stored user, then logs out the id it read
		assertTrue(page("home.html").contains("java.storageSet('userId', ''); java.storageSet('aesKey', ''); activity.logout(id)"));
		home.logout("23");
		WebActivity out = next(WebActivity.class);
		assertEquals(Constants.htmlPath + "loginSelect.html", out.webView.url);
		assertTrue(home.isFinishing());
		// Sign-out sets pushId and pushType on the server to empty strings, not null.
		waitFor("the push id cleared", () -> "".equals(user.pushId));
		assertEquals("", user.pushType);
	}

	/** J1 on a vivo ROM: home turns vivo push on and its registration id reaches the server. */
	@Test
	public void homeOnVivoUploadsTheVivoRegistrationId() {
		// This system property is what marks the device as a vivo ROM for the app.
		ShadowSystemProperties.override("ro.vivo.os.version", "4.0");
		ApiServer.User user = signedIn(24, "vivo");
		Robolectric.buildActivity(WebActivity.class).setup();
		waitFor("the vivo push id", () -> "vivo".equals(user.pushType));
		assertEquals(app.getSharedPreferences("vivo_push", 0).getString("regId", null), user.pushId);
		// On vivo only vivo push is set up; MiPush stores no appId.
		assertNull("no MiPush on vivo", app.getSharedPreferences("mipush", 0).getString("appId", null));
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("data", 0);
	}

	/** QQ's sign-in screen, started for result 11101 with the answer, gives the answer back. */
	private void qqAnswers(WebActivity page) {
		waitFor("QQ's sign-in screen", () -> shadowOf(page).peekNextStartedActivityForResult() != null);
		IntentForResult qq = shadowOf(page).getNextStartedActivityForResult();
		// QQ's screen must be started for result with request code 11101; the answer goes back
		// under the same code.
		assertEquals(11101, qq.requestCode);
		// The request's own extras come back as the result, so QQ's screen answers with what it
		// was given.
		shadowOf(page).receiveResult(qq.intent, Activity.RESULT_OK, new Intent().putExtras(qq.intent));
	}

	/** The sign-in page as logout opens it. */
	private WebActivity signInPage() {
		Intent intent = new Intent(app, WebActivity.class).putExtra("url", Constants.htmlPath + "loginSelect.html");
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	/** WeChat installed, signed with the certificate the SDK checks (read from the SDK's own class). */
	private void installWeChat() throws Exception {
		// ISO-8859-1 maps each byte to one char, so the hex text inside the class file survives
		// intact.
		String sdk = new String(IWXAPI.class.getResourceAsStream("WXApiImplComm.class").readAllBytes(),
				StandardCharsets.ISO_8859_1);
		// The certificate is the hex run starting with this prefix; if the SDK class holds no such
		// run, cert.find() fails the test here.
		Matcher cert = Pattern.compile("308202eb[0-9a-f]+").matcher(sdk);
		assertTrue(cert.find());
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.signatures = new Signature[] { new Signature(cert.group()) };
		shadowOf(app.getPackageManager()).installPackage(weChat);
	}

	private Intent nextTo(String pkg) {
		// A one-slot array so the lambda can hand back the intent it found.
		Intent[] found = new Intent[1];
		waitFor("an activity of " + pkg, () -> {
			Intent intent;
			// Every intent looked at is consumed, including those of other packages.
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				if (pkg.equals(intent.getComponent().getPackageName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** WeChat starts the app's WXEntryActivity with the auth code, laid out as the SDK's handleIntent reads it. */
	private WXEntryActivity weChatAnswers(String code, int errCode) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = code;
		resp.errCode = errCode;
		resp.state = "wechat_sdk_demo_test";
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		// content, sdkVersion and the package go both into the extras and into the checksum below;
		// they must stay the same in both places.
		String content = "weixin://sendresp";
		int sdkVersion = 638058496;
		extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
		extras.putString("_mmessage_content", content);
		extras.putInt("_mmessage_sdkVersion", sdkVersion);
		extras.putString("_mmessage_appPackage", "com.tencent.mm");
		extras.putByteArray("_mmessage_checksum",
				com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
		// Returned so callers can check that the callback finishes.
		return Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class).putExtras(extras))
				.setup().get();
	}
}
