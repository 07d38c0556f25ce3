package com.zallaren.dnicall;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.zallaren.dnicall.rtc.AudioAnswerActivity;
import com.zallaren.dnicall.rtc.AudioOfferActivity;
import com.zallaren.dnicall.servers.ApiServer;
import com.zallaren.dnicall.service.UDPMessageService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoiceCallTest extends Harness {
	private final List<JSONObject> inbox = new CopyOnWriteArrayList<>();
	private WebSocketClient ws;
	private ApiServer.User me, other;
	private Peer peer;
	// the sounds the app plays, each named by where its asset lies in the package
	private final List<DataSource> played = new CopyOnWriteArrayList<>();

	@Before
	public void users() {
		me = servers.api.addUser(7, "seven");
		other = servers.api.addUser(8, "eight");
		signIn(7, me.aesKey);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});
	}

	/** J13: the caller's voice page signals, shows the time, switches speaker and mute, charges and hangs up. */
	@Test
	public void callerSignalsChargesAndHangsUpFromThePage() throws Exception {
		me.balance = 8;
		other.audioPrice = 5;
		ActivityController<AudioOfferActivity> call = call(AudioOfferActivity.class);
		AudioOfferActivity screen = call.get();
		WebView page = ReflectionHelpers.getField(screen, "webView");
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/web/html/voice.html?userId=8"));

		assertTrue(awaitSignal("type", "offer").getString("sdp").contains("a=msid:LOCAL_MEDIA_STREAM_ID local_audio_track"));
		sendSignal(new JSONObject().put("type", "answer").put("sdp", sdp("audio")));
		sendSignal(new JSONObject().put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host")
				.put("sdpMLineIndex", 0).put("sdpMid", "audio"));
		assertTrue(awaitSignal("sdpMid", "audio").getString("candidate").contains("typ host"));
		waitFor("the call time on the page", () -> "javascript:setCallTime('00:01')".equals(shadowOf(page).getLastLoadedUrl()));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertFalse(audio.isSpeakerphoneOn());
		screen.onSpeaker(true);
		waitFor("the speaker on", audio::isSpeakerphoneOn);
		screen.onMute(true);
		assertFalse((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "localAudioTrack"), "enabled"));

		waitFor("the first charge", () -> other.profit == 5);
		assertEquals(3, me.balance, 0);
		waitFor("the low balance sound", () -> played.contains(asset("audio/lessthan5.mp3")));

		screen.onHangUp();
		peer.receive("voiceHangup");
		assertEquals("通话结束,您已挂断", text(nextScreen(CallOverActivity.class), R.id.call_over_reason));
		waitFor("the call screen to finish", screen::isFinishing);
		call.pause().stop().destroy();
		waitFor("the in-call flag cleared", () -> !me.inCall);
	}

	/** J13: a caller whose balance does not cover the minute hears why, and the call ends on both sides. */
	@Test
	public void callerWithoutBalanceHearsWhyAndHangsUp() throws Exception {
		other.audioPrice = 5;
		me.balance = 2;
		ActivityController<AudioOfferActivity> call = call(AudioOfferActivity.class);

		waitFor("the insufficient balance sound", () -> played.contains(asset("audio/Insufficient.mp3")));
		peer.receive("videoHangup");
		assertEquals("通话结束,您的余额不足", text(nextScreen(CallOverActivity.class), R.id.call_over_reason));
		assertEquals(2, me.balance, 0);
		call.pause().stop().destroy();
	}

	/** J13: the callee's voice page tells the caller it accepted, answers the offer and ends on the caller's hang-up. */
	@Test
	public void calleeAcceptsAnswersAndEndsOnHangup() throws Exception {
		ActivityController<AudioAnswerActivity> call = call(AudioAnswerActivity.class);
		AudioAnswerActivity screen = call.get();

		peer.receive("voiceAccept");
		sendSignal(new JSONObject().put("type", "offer").put("sdp", sdp("audio")));
		assertTrue(awaitSignal("type", "answer").getString("sdp").contains("a=msid:"));
		assertTrue(awaitSignal("sdpMid", "audio").getString("candidate").contains("typ host"));
		waitFor("the call time on the page",
				() -> "javascript:setCallTime('00:01')".equals(shadowOf((WebView) ReflectionHelpers.getField(screen, "webView")).getLastLoadedUrl()));

		peer.send(7, "voiceHangup");
		assertEquals("通话结束,对方已挂断", text(nextScreen(CallOverActivity.class), R.id.call_over_reason));
		waitFor("the call screen to finish", screen::isFinishing);
		call.pause().stop().destroy();
		waitFor("the in-call flag cleared", () -> !me.inCall);
	}

	/** User 7's message service at the relay, user 8 at the relay and the signalling server, then 7's call screen. */
	private <T extends Activity> ActivityController<T> call(Class<T> screen) throws Exception {
		app.startService(new Intent(app, UDPMessageService.class));
		waitFor("the relay to hold user 7", () -> servers.relay.addressOf(7) != null);
		peer = new Peer(8);
		signal();
		return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("selfId", "rtc7").putExtra("otherId", "rtc8")).setup();
	}

	/** next(), past the permission request the call screens start without a component. */
	private <T extends Activity> T nextScreen(Class<T> screen) {
		while (shadowOf(app).peekNextStartedActivity() != null && shadowOf(app).peekNextStartedActivity().getComponent() == null) {
			shadowOf(app).getNextStartedActivity();
		}
		return next(screen);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private DataSource asset(String name) {
		try { // left open as the app leaves its own (closing needs java.io opened to Robolectric)
			return DataSource.toDataSource("asset at " + app.getAssets().openFd(name).getStartOffset());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The other user's media description: one stream with a track per kind. */
	private static String sdp(String... kinds) {
		String sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";
		for (String kind : kinds) {
			sdp += "m=" + kind + " 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:" + kind + "\r\na=msid:peer_stream peer_" + kind + "\r\n";
		}
		return sdp;
	}

	/** Connects the other user's socket (rtc8) at the signalling server; what reaches it goes to inbox. */
	private void signal() throws Exception {
		ws = new WebSocketClient(new URI(Constants.webContext.replace("http", "ws") + "websocket/rtc8")) {
			public void onOpen(ServerHandshake handshake) {}

			public void onMessage(String text) {
				try {
					inbox.add(new JSONObject(new JSONObject(text).getString("data")));
				} catch (JSONException e) {
					throw new AssertionError(e);
				}
			}

			public void onClose(int code, String reason, boolean remote) {}

			public void onError(Exception e) {}
		};
		assertTrue(ws.connectBlocking());
		waitFor("rtc8 at the server", () -> servers.signal.sockets.containsKey("rtc8"));
	}

	private JSONObject awaitSignal(String key, String value) {
		waitFor(key + " " + value + " signalled", () -> inbox.stream().anyMatch(m -> value.equals(m.optString(key))));
		return inbox.stream().filter(m -> value.equals(m.optString(key))).findFirst().get();
	}

	/** Sends signalling data to the app's socket, rtc7. */
	private void sendSignal(JSONObject data) throws JSONException {
		ws.send(new JSONObject().put("type", "webrct").put("userId", "rtc7").put("transfer", "true").put("data", data).toString());
	}
}
