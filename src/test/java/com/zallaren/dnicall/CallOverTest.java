/*
 * Robolectric test of the screen the callee sees after the caller hangs up a video call. It checks
 * the shown reason, duration and profit, the call record posted to the test API server, and that
 * the screen closes itself roughly five seconds after it appears.
 */
package com.zallaren.dnicall;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.zallaren.dnicall.rtc.VideoAnswerActivity;
import com.zallaren.dnicall.servers.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallOverTest extends Harness {

	/** J14: after the caller hangs up, the callee sees why, how long and what it earned; the record is kept; the screen closes. */
	@Test
	public void showsReasonTimeAndProfitStoresTheRecordAndCloses() throws Exception {
		ApiServer.User me = signedIn(7, "seven");
		servers.api.addUser(8, "eight");
		// Profit before the call. The test waits until the answer screen has read this value.
		me.profit = 10;
		cameras(1);
		startMessageService();
		Peer caller = new Peer(8);
		ActivityController<VideoAnswerActivity> call = callScreen(VideoAnswerActivity.class);
		VideoAnswerActivity screen = call.get();
		waitFor("the profit before the call", () -> (Float) ReflectionHelpers.getField(screen, "profileBefore") == 10f);
		me.profit = 12.5; // the caller's first minute charged
		// Two counted seconds make the duration nonzero before the hangup.
		waitFor("two seconds of call", () -> text(screen, R.id.callTime).equals("00:02"));

		caller.send(7, "videoHangup");
		CallOverActivity over = next(CallOverActivity.class);
		long shown = SystemClock.uptimeMillis();
		assertEquals("通话结束,对方已挂断", text(over, R.id.call_over_reason));
		String time = text(over, R.id.calltimetext);
		// The clock may tick once more before the hangup reaches the screen, so 00:02 and 00:03
		// are both accepted.
		assertTrue(time, time.matches("本次通话时长:00:0[23]"));
		waitFor("the call's profit shown", () -> over.findViewById(R.id.call_over_profile).getVisibility() == View.VISIBLE);
		// 12.5 earned during the call minus the 10 read before it gives 2.5.
		assertEquals("通话获得收益:2.5元", text(over, R.id.call_over_profile));
		waitFor("the call record", () -> me.callRecords.size() == 1);
		JSONObject record = me.callRecords.get(0);
		assertEquals(8, record.getInt("fromId"));
		assertEquals(7, record.getInt("toId"));
		assertEquals(2.5, record.getDouble("fee"), 0.001);
		// The record's seconds must match the last digit shown, so a screen showing 00:03 expects
		// callDuration 3.
		assertEquals(time.charAt(time.length() - 1) - '0', record.getLong("callDuration"));
		assertEquals("video", record.getString("type"));

		waitFor("the call screen to finish", screen::isFinishing);
		call.pause().stop().destroy();
		// The server's in-call flag clears only after the call screen is torn down.
		waitFor("the in-call flag cleared", () -> !me.inCall);
		// the main looper's clock, which waitFor barely moves; shown is a few ms after the screen's start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shown + 4800 - SystemClock.uptimeMillis()));
		// Still open at 4800 ms after being shown and closed 200 ms later, so its close delay lies
		// between those two points.
		assertFalse(over.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(over.isFinishing());
	}
}
