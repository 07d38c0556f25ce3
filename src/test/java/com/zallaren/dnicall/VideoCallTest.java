/*
 * Runs the caller and callee video call activities between signed-in user 7 and user 8 and checks
 * the signalling, media tracks, billing, gifts and hang-up outcomes. users runs before each test
 * to create both accounts; call then starts 7's message service, connects Peer as user 8 and
 * Signal to the signalling server, and only then opens the call screen. Peer carries call control
 * messages such as accept, hang-up and gifts, while Signal carries the SDP offer and answer and
 * the ICE candidates. Private fields of the screen are read through ReflectionHelpers, so renaming
 * those fields breaks the tests.
 */
package com.zallaren.dnicall;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

import com.zallaren.dnicall.rtc.VideoAnswerActivity;
import com.zallaren.dnicall.rtc.VideoOfferActivity;
import com.zallaren.dnicall.servers.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.MediaStreamTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VideoCallTest extends Harness {
	/**
	 * me is user 7, whose screen runs; other is user 8 on the far side, whose price and profit the
	 * billing tests set and read.
	 */
	private ApiServer.User me, other;
	private Peer peer;
	private Signal signal;

	@Before
	public void users() {
		me = signedIn(7, "seven");
		other = servers.api.addUser(8, "eight");
		sounds(200);
	}

	/** J12: the caller's screen signals through the server, shows the callee, charges, and ends on the callee's hang-up. */
	@Test
	public void callerSignalsShowsCalleeChargesAndEndsOnHangup() throws Exception {
		// With a balance of 150 and a price of 60, the first charge leaves 150 - 60 = 90 and gives
		// the callee 60 profit, and a balance of 90 must bring the low-balance toast.
		me.balance = 150;
		other.videoPrice = 60;

		ActivityController<VideoOfferActivity> call = call(VideoOfferActivity.class);
		VideoOfferActivity screen = call.get();
		screen.findViewById(R.id.switchBtn).performClick(); // no callee video yet: nothing to switch
		waitFor("the in-call flag", () -> me.inCall);
		// The caller's offer must carry its local stream id; the answer and a candidate then come
		// as the callee would send them, and the screen's own candidate must come back.
		JSONObject offer = signal.receive("type", "offer");
		assertTrue(offer.getString("sdp").contains("a=msid:LOCAL_MEDIA_STREAM_ID abc"));
		signal.send(new JSONObject().put("type", "answer").put("sdp", sdp("video")));
		signal.send(new JSONObject().put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host")
				.put("sdpMLineIndex", 0).put("sdpMid", "video"));
		assertTrue(signal.receive("sdpMid", "video").getString("candidate").contains("typ host"));

		// remoteVideoTrack is set once the callee's track arrives, and the first child of
		// video_layout is then the GLSurfaceView that renders it.
		waitFor("the callee's video shown", () -> ReflectionHelpers.getField(screen, "remoteVideoTrack") != null);
		FrameLayout layout = screen.findViewById(R.id.video_layout);
		assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);
		assertEquals("peer_video", ((MediaStreamTrack) ReflectionHelpers.getField(screen, "remoteVideoTrack")).id());

		screen.findViewById(R.id.muteBtn).performClick();
		assertEquals("已静音", text(screen, R.id.muteText));
		// Muting disables the local audio track itself, read here through its enabled field.
		assertFalse((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "localAudioTrack"), "enabled"));
		screen.findViewById(R.id.switchBtn).performClick();
		assertEquals("已切换", text(screen, R.id.switchText));
		// onSwitchCamera is called directly, and its outcome shows only in the log under the tag
		// Dni VideoBase.
		screen.onSwitchCamera(null);
		assertTrue(ShadowLog.getLogsForTag("Dni VideoBase").stream().anyMatch(log -> log.msg.contains("onCameraSwitchDone")));

		waitFor("the first charge", () -> other.profit == 60);
		assertEquals(90, me.balance, 0);
		waitFor("the low balance toast", () -> "您的余额已不多了".equals(ShadowToast.getTextOfLatestToast()));
		// A string comparison works here because the timer reads as zero-padded mm:ss, so any time
		// from 00:03 on sorts at or after it.
		assertTrue(text(screen, R.id.callTime).compareTo("00:03") >= 0);

		// User 8 sends videoHangup to user 7, so the screen must finish and CallOverActivity must
		// show the reason for a hang-up from the other side.
		peer.send(7, "videoHangup");
		CallOverActivity over = next(CallOverActivity.class);
		assertEquals("通话结束,对方已挂断", text(over, R.id.call_over_reason));
		waitFor("the call screen to finish", screen::isFinishing);
		// Pause, stop and destroy run the screen's teardown, which the wait for the server's
		// in-call flag depends on.
		call.pause().stop().destroy();
		waitFor("the in-call flag cleared", () -> !me.inCall);
	}

	/** J12: a caller whose balance does not cover the minute hears why, and the call ends on both sides. */
	@Test
	public void callerWithoutBalanceHearsWhyAndHangsUp() throws Exception {
		// A balance of 10 is below the price of 60, so nothing is charged: the balance stays 10,
		// the insufficient-balance sound plays and user 8 receives videoHangup.
		other.videoPrice = 60;
		me.balance = 10;
		ActivityController<VideoOfferActivity> call = call(VideoOfferActivity.class);

		waitFor("the insufficient balance sound", () -> played("audio/Insufficient.mp3"));
		peer.receive("videoHangup");
		assertEquals("通话结束,您的余额不足", text(next(CallOverActivity.class), R.id.call_over_reason));
		assertEquals(10, me.balance, 0);
		call.pause().stop().destroy();
	}

	/** J12: the callee's screen tells the caller it accepted, answers the offer, shows the caller and hangs up. */
	@Test
	public void calleeAcceptsAnswersAndHangsUp() throws Exception {
		ActivityController<VideoAnswerActivity> call = call(VideoAnswerActivity.class);
		VideoAnswerActivity screen = call.get();
		screen.findViewById(R.id.switchBtn).performClick(); // no caller video yet: nothing to switch

		// The callee screen first sends videoAccept to user 8; only after that does the test send
		// the offer, with audio and video sections.
		peer.receive("videoAccept");
		signal.send(new JSONObject().put("type", "offer").put("sdp", sdp("audio", "video")));
		JSONObject answer = signal.receive("type", "answer");
		// The answer's sdp must name the callee's stream and video track, and its first candidate
		// must be for the audio section.
		assertTrue(answer.getString("sdp").contains("a=msid:answer_media_stream answer_video_track"));
		assertTrue(signal.receive("sdpMid", "audio").getString("candidate").contains("typ host"));
		waitFor("the caller's video shown", () -> ReflectionHelpers.getField(screen, "remoteVideoTrack") != null);
		assertEquals("peer_video", ((MediaStreamTrack) ReflectionHelpers.getField(screen, "remoteVideoTrack")).id());
		waitFor("the call timer", () -> text(screen, R.id.callTime).equals("00:01"));

		// Hanging up from this side sends videoHangup to user 8, and CallOverActivity shows the
		// reason for a local hang-up.
		screen.onHangup(null);
		peer.receive("videoHangup");
		assertEquals("通话结束,您已挂断", text(next(CallOverActivity.class), R.id.call_over_reason));
		call.pause().stop().destroy();
		waitFor("the in-call flag cleared", () -> !me.inCall);
	}

	/** J15: the gift page sends a gift to the other user; the other user's gift flies in with its sound. */
	@Test
	public void giftsGoToTheOtherUserAndComeBackAnimated() throws Exception {
		ActivityController<VideoAnswerActivity> call = call(VideoAnswerActivity.class);
		VideoAnswerActivity screen = call.get();

		// onGift adds the gift WebView as the last child of video_layout, loads giftView.html for
		// user 8 in it and makes it visible.
		screen.onGift(null);
		FrameLayout layout = screen.findViewById(R.id.video_layout);
		android.webkit.WebView gifts = (android.webkit.WebView) layout.getChildAt(layout.getChildCount() - 1);
		assertTrue(lastJs(gifts).endsWith("/web/html/giftView.html?userId=8"));
		assertEquals(android.view.View.VISIBLE, gifts.getVisibility());
		// sendGiftMessageJS sends the gift to user 8 through the relay, and playGiftAnimateJS with
		// send shows the tip for a sent gift.
		screen.sendGiftMessageJS("car");
		screen.playGiftAnimateJS("car", "send");
		assertEquals("car", peer.receive("gift").getString("giftId"));
		waitFor("the sent gift's tip", () -> text(screen, R.id.giftTipText).equals("送给TA礼物"));

		// A gift message from user 8 runs the received path: its tip, the rocket's sound and, at
		// the animation's end, setGiftAnimateOver on the page.
		peer.send(7, new JSONObject().put("type", "gift").put("giftId", "rocket"));
		waitFor("the received gift's tip", () -> text(screen, R.id.giftTipText).equals("收到礼物"));
		// drawn steps the animations at each check and always returns true, so the sound and the
		// end call, which follow the animations' progress, get a chance to happen.
		waitFor("the rocket's sound", () -> drawn(screen) && played("audio/rocket.mp3"));
		waitFor("the animation's end told to the page",
				() -> drawn(screen) && "javascript:setGiftAnimateOver()".equals(lastJs(gifts)));
		screen.hideGiftView();
		waitFor("the gift page hidden", () -> gifts.getVisibility() == android.view.View.GONE);
		call.pause().stop().destroy();
	}

	/** Steps the gift views' animations to the looper's clock, as drawing would (Robolectric draws no frames). */
	private static boolean drawn(Activity screen) {
		// Only giftTip and giftViewImage are stepped; getTransformation at the current animation
		// time moves their animations and runs their listeners when they end.
		for (int id : new int[] { R.id.giftTip, R.id.giftViewImage }) {
			android.view.animation.Animation animation = screen.findViewById(id).getAnimation();
			if (animation != null) {
				animation.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(),
						new android.view.animation.Transformation());
			}
		}
		return true;
	}

	/** User 7's message service at the relay, user 8 at the relay and the signalling server, then 7's call screen. */
	private <T extends Activity> ActivityController<T> call(Class<T> screen) throws Exception {
		cameras(2); // a front and a back camera
		startMessageService();
		peer = new Peer(8);
		signal = new Signal();
		return callScreen(screen);
	}
}
