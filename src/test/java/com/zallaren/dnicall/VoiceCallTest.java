/*
 * Runs the caller and callee voice call activities between user 7 and user 8 and checks the
 * signalling, the call time shown on the voice page, speaker and mute, billing and hang-up. The
 * setup follows the video call tests: users creates both accounts before each test, and call
 * starts the message service, Peer as user 8 and Signal before it opens the screen. The call time
 * reaches the test as JavaScript loaded into the screen's private webView field.
 */
package com.zallaren.dnicall;

import android.content.Context;
import android.app.Activity;
import android.media.AudioManager;
import android.webkit.WebView;

import com.zallaren.dnicall.rtc.AudioAnswerActivity;
import com.zallaren.dnicall.rtc.AudioOfferActivity;
import com.zallaren.dnicall.servers.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VoiceCallTest extends Harness {
	private ApiServer.User me, other;
	private Peer peer;
	private Signal signal;

	@Before
	public void users() {
		me = signedIn(7, "seven");
		other = servers.api.addUser(8, "eight");
		sounds(200);
	}

	/** J13: the caller's voice page signals, shows the time, switches speaker and mute, charges and hangs up. */
	@Test
	public void callerSignalsChargesAndHangsUpFromThePage() throws Exception {
		// A balance of 8 and a price of 5 allow one charge: 8 - 5 = 3 left and 5 profit for user
		// 8, and a balance of 3 must bring the lessthan5 sound.
		me.balance = 8;
		other.audioPrice = 5;
		ActivityController<AudioOfferActivity> call = call(AudioOfferActivity.class);
		AudioOfferActivity screen = call.get();
		// webView is a private field of the screen, read by reflection; its last loaded url must
		// end in voice.html for user 8.
		WebView page = ReflectionHelpers.getField(screen, "webView");
		assertTrue(lastJs(page).endsWith("/web/html/voice.html?userId=8"));

		assertTrue(signal.receive("type", "offer").getString("sdp").contains("a=msid:LOCAL_MEDIA_STREAM_ID local_audio_track"));
		signal.send(new JSONObject().put("type", "answer").put("sdp", sdp("audio")));
		signal.send(new JSONObject().put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host")
				.put("sdpMLineIndex", 0).put("sdpMid", "audio"));
		assertTrue(signal.receive("sdpMid", "audio").getString("candidate").contains("typ host"));
		waitForJs(page, "javascript:setCallTime('00:01')");

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The speaker starts off; onSpeaker(true) must turn it on through AudioManager, which the
		// test waits for.
		assertFalse(audio.isSpeakerphoneOn());
		screen.onSpeaker(true);
		waitFor("the speaker on", audio::isSpeakerphoneOn);
		screen.onMute(true);
		assertFalse((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "localAudioTrack"), "enabled"));

		waitFor("the first charge", () -> other.profit == 5);
		assertEquals(3, me.balance, 0);
		waitFor("the low balance sound", () -> played("audio/lessthan5.mp3"));

		// Hanging up from this side sends voiceHangup to user 8, and CallOverActivity shows the
		// reason for a local hang-up.
		screen.onHangUp();
		peer.receive("voiceHangup");
		assertEquals("通话结束,您已挂断", text(next(CallOverActivity.class), R.id.call_over_reason));
		waitFor("the call screen to finish", screen::isFinishing);
		call.pause().stop().destroy();
		waitFor("the in-call flag cleared", () -> !me.inCall);
	}

	/** J13: a caller whose balance does not cover the minute hears why, and the call ends on both sides. */
	@Test
	public void callerWithoutBalanceHearsWhyAndHangsUp() throws Exception {
		other.audioPrice = 5;
		// A balance of 2 is below the price of 5, so nothing is charged, the insufficient-balance
		// sound plays and user 8 receives videoHangup.
		me.balance = 2;
		ActivityController<AudioOfferActivity> call = call(AudioOfferActivity.class);

		waitFor("the insufficient balance sound", () -> played("audio/Insufficient.mp3"));
		peer.receive("videoHangup");
		assertEquals("通话结束,您的余额不足", text(next(CallOverActivity.class), R.id.call_over_reason));
		assertEquals(2, me.balance, 0);
		call.pause().stop().destroy();
	}

	/** J13: the callee's voice page tells the caller it accepted, answers the offer and ends on the caller's hang-up. */
	@Test
	public void calleeAcceptsAnswersAndEndsOnHangup() throws Exception {
		ActivityController<AudioAnswerActivity> call = call(AudioAnswerActivity.class);
		AudioAnswerActivity screen = call.get();

		// The callee screen sends voiceAccept first, and only after it does the test send an
		// audio-only offer.
		peer.receive("voiceAccept");
		signal.send(new JSONObject().put("type", "offer").put("sdp", sdp("audio")));
		assertTrue(signal.receive("type", "answer").getString("sdp").contains("a=msid:"));
		assertTrue(signal.receive("sdpMid", "audio").getString("candidate").contains("typ host"));
		waitForJs(ReflectionHelpers.getField(screen, "webView"), "javascript:setCallTime('00:01')");

		// A voiceHangup from user 8 ends the call with the reason for a hang-up from the other
		// side and finishes the screen.
		peer.send(7, "voiceHangup");
		assertEquals("通话结束,对方已挂断", text(next(CallOverActivity.class), R.id.call_over_reason));
		waitFor("the call screen to finish", screen::isFinishing);
		call.pause().stop().destroy();
		waitFor("the in-call flag cleared", () -> !me.inCall);
	}

	/** User 7's message service at the relay, user 8 at the relay and the signalling server, then 7's call screen. */
	private <T extends Activity> ActivityController<T> call(Class<T> screen) throws Exception {
		// Unlike the video tests, no cameras are set up before the voice screen opens.
		startMessageService();
		peer = new Peer(8);
		signal = new Signal();
		return callScreen(screen);
	}
}
