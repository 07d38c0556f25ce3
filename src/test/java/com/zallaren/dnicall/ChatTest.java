package com.zallaren.dnicall;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.zallaren.dnicall.receiver.SmsReceiver;
import com.zallaren.dnicall.servers.ApiServer;
import com.zallaren.dnicall.service.AnWebSocketClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2, J7, J8, J30: chat messages through the relay, the chat opened from outside, wake-ups. */
public class ChatTest extends Harness {
	/**
	 * The chat page with user 8, as WebActivity should load it whether opened from a page, a
	 * notification or a deep link.
	 */
	private static final String CHAT_8 = Constants.htmlPath + "message.html?userId=8";
	private ApiServer.User other;

	@Before
	public void usersAndSounds() {
		// User 8 exists at the api server so its pushes list records what the app asks to push to
		// it.
		other = servers.api.addUser(8, "eight");
		signedIn(7, "seven");
		// Must run before any activity starts, so every player the app makes lands in players.
		sounds(1000);
	}

	/** J7: a chat message reaches the other user; its usmReceived clears it, an unanswered one is pushed. */
	@Test
	public void chatMessageReachesThePeerAndIsPushedWhenUnanswered() throws Exception {
		Peer peer = new Peer(8);
		WebActivity chat = openChat();
		String text = "你好".repeat(100); // 600 bytes of UTF-8
		chat.sendMessageWithData("8", "usermessage", text);
		JSONObject got = peer.receive("usermessage");
		assertEquals(text, got.getString("data"));
		assertEquals(7, got.getInt("fromId"));
		int id = got.getInt("messageId");
		// The app keeps the message id here until the other side answers with usmReceived.
		assertTrue(AnWebSocketClient.userMessageNotConfirm.containsKey(id));
		peer.send(7, new JSONObject().put("type", "usmReceived").put("data", String.valueOf(id)));
		waitFor("usmReceived to clear the pending id", () -> !AnWebSocketClient.userMessageNotConfirm.containsKey(id));

		// The peer answers this one with nothing, so the app falls back to asking the api server
		// for a push.
		chat.sendMessageWithData("8", "usermessage", "still there?");
		waitFor("the push asked of the server", () -> other.pushes.size() > 0);
		assertEquals(1, other.pushes.size());
		assertArrayEquals(new String[]{"新消息", "still there?"}, other.pushes.get(0));
	}

	/** J7: sendMessage sends a bare type, kept and resent until the other side's udpMessageConfirm. */
	@Test
	public void typedMessageIsKeptUntilConfirmed() throws Exception {
		Peer peer = new Peer(8);
		WebActivity home = launch();
		home.sendMessage("8", "voiceCancel");
		JSONObject got = peer.receive("voiceCancel");
		assertEquals("8", got.getString("userId"));
		int id = got.getInt("messageId");
		assertTrue(AnWebSocketClient.UdpMessageNotConfirm.containsKey(id));
		peer.send(7, new JSONObject().put("type", "udpMessageConfirm").put("confirmId", String.valueOf(id)));
		waitFor("the confirm to clear the message", () -> !AnWebSocketClient.UdpMessageNotConfirm.containsKey(id));
		// One copy is let through, as a resend may already have left before the confirm was
		// handled. A second one means resending went on after it.
		int copies = Collections.frequency(peer.arriving(2500), "voiceCancel");
		assertTrue("resent after its confirm " + copies + " times", copies < 2);
	}

	/** J8 and J2: with the chat closed, msgnotify plays and the "新消息" notification opens the chat. */
	@Test
	public void messageWithChatClosedIsNotifiedAndItsNotificationOpensTheChat() throws Exception {
		Peer peer = new Peer(8);
		WebActivity home = launch();
		// The app answers a usermessage twice: udpMessageConfirm carries the id in confirmId,
		// usmReceived carries it in data.
		int id = peer.send(7, new JSONObject().put("type", "usermessage").put("data", "hi"));
		assertEquals(String.valueOf(id), peer.receive("udpMessageConfirm").getString("confirmId"));
		assertEquals(String.valueOf(id), peer.receive("usmReceived").getString("data"));
		waitFor("msgnotify", () -> played("audio/msgnotify.mp3"));
		waitForJs(home.webView, "javascript:onMessage()"); // home refreshed
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("新消息", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hi", notification.extras.getString(Notification.EXTRA_TEXT));

		// Fires the notification's PendingIntent. The activity it starts is then taken from the
		// shadow's started list.
		notification.contentIntent.send();
		assertEquals(CHAT_8, open(shadowOf(app).getNextStartedActivity()).webView.url);
	}

	/** J8: with the chat of the sender open, that page is refreshed with its sound and nothing is notified. */
	@Test
	public void messageWithChatOpenRefreshesItWithSound() throws Exception {
		Peer peer = new Peer(8);
		WebActivity chat = openChat();
		peer.send(7, new JSONObject().put("type", "usermessage").put("data", "hi"));
		peer.receive("usmReceived");
		waitForJs(chat.webView, "javascript:onMessage()"); // the chat refreshed
		waitFor("the message sound", () -> played("audio/messageSoft.mp3"));
		assertFalse(played("audio/msgnotify.mp3"));
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// the chat of user 18 is not user 8's
		((JSObject) shadowOf(chat.webView).getJavascriptInterface("java")).newPgae(Constants.htmlPath + "message.html?userId=18");
		next(WebActivity.class);
		peer.send(7, new JSONObject().put("type", "usermessage").put("data", "hi"));
		waitFor("msgnotify", () -> played("audio/msgnotify.mp3"));
	}

	/** J8: the sender's resends of one message (the same id) are taken once. */
	@Test
	public void resentMessageIsTakenOnce() throws Exception {
		Peer peer = new Peer(8);
		launch();
		JSONObject hi = new JSONObject().put("type", "usermessage").put("data", "hi");
		int id = peer.send(7, hi);
		// The same id again, then a fresh one. Had the resend been taken, the second receive would
		// get id a second time instead of next.
		peer.send(7, hi, id);
		int next = peer.send(7, hi);
		assertEquals(String.valueOf(id), peer.receive("usmReceived").getString("data"));
		assertEquals(String.valueOf(next), peer.receive("usmReceived").getString("data"));
	}

	/** J2: the deep link with a page, and LaunchMessageActivity with a sender, open WebActivity on it. */
	@Test
	public void deepLinkAndMessageLauncherOpenTheirPage() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dnicall://com.zallaren/web")).putExtra("url", CHAT_8);
		assertEquals(CHAT_8, open(link).webView.url);
		LaunchMessageActivity launch = Robolectric.buildActivity(LaunchMessageActivity.class,
				new Intent(app, LaunchMessageActivity.class).putExtra("fromUserId", "9")).setup().get();
		assertEquals(Constants.htmlPath + "message.html?userId=9", next(WebActivity.class).webView.url);
		// LaunchMessageActivity only hands over to WebActivity and finishes.
		assertTrue(launch.isFinishing());
	}

	/** J2: a deep link to a page outside the app's own opens home instead. */
	@Test
	public void deepLinkToAnOutsidePageOpensHome() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dnicall://com.zallaren/web"))
				.putExtra("url", "https://example.org/message.html?userId=8");
		// A url outside Constants.htmlPath is not loaded; home.html is loaded in its place.
		assertEquals(Constants.htmlPath + "home.html", open(link).webView.url);
	}

	/** J30: an SMS wakes the message service up, which registers the stored user at the relay. */
	@Test
	public void smsWakesTheMessageServiceUp() {
		app.sendBroadcast(new Intent(SmsReceiver.ACTION_SMS_RECEIVE));
		waitForRelay(7);
	}

	/** J30: the first network broadcast is passed over, a later change wakes the message service up. */
	@Test
	public void networkChangeAfterTheFirstWakesTheMessageServiceUp() {
		// idle() runs no services, so a start asked for by this first broadcast would still be
		// waiting to be peeked.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertNull(shadowOf(app).peekNextStartedService());
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForRelay(7);
	}

	/**
	 * Home is ready for messages only once the relay holds user 7's address.
	 */
	private WebActivity launch() throws Exception {
		launcher();
		WebActivity home = next(WebActivity.class);
		waitForRelay(7);
		return home;
	}

	/** Home, then the chat with user 8 opened from it as message links on pages do. */
	private WebActivity openChat() throws Exception {
		WebActivity home = launch();
		((JSObject) shadowOf(home.webView).getJavascriptInterface("java")).newPgae(CHAT_8);
		return next(WebActivity.class);
	}

	/** Starts the activity the system picks for an intent, as startActivity does. */
	private WebActivity open(Intent intent) {
		// Resolves the intent against the manifest's filters, so the test fails if WebActivity
		// stops handling it.
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(WebActivity.class.getName(), info.activityInfo.name);
		// buildActivity needs the component set, as the system does after resolving.
		intent.setClassName(app, info.activityInfo.name);
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}
}
