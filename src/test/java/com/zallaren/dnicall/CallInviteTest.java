package com.zallaren.dnicall;

import android.content.Intent;

import com.zallaren.dnicall.rtc.CallInviteActivity;
import com.zallaren.dnicall.rtc.VideoAnswerActivity;
import com.zallaren.dnicall.servers.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The accepted invite leaves the app in a call (a static flag), so the invites that end go in CallInviteEndTest. */
public class CallInviteTest extends Harness {

	/** J11: a video request rings the invite screen; accept opens the answer screen; others get busy meanwhile. */
	@Test
	public void videoInviteRingsAndAcceptOpensTheAnswerScreen() throws Exception {
		sounds(60000);
		cameras(1);
		ApiServer.User me = signedIn(7, "seven");
		servers.api.addUser(8, "eight");
		Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)).setup();
		waitForRelay(7);
		Peer caller = new Peer(8);

		caller.send(7, "requestVideo");
		caller.receive("requestReceived");
		CallInviteActivity screen = next(CallInviteActivity.class);
		waitFor("the ringing", this::ringing);
		ProgressWebView view = ReflectionHelpers.getField(screen, "webView");
		// The invite page carries the caller's id.
		assertTrue(view.url.endsWith("/videoInvite.html?userId=8"));

		Peer other = new Peer(9);
		// While the invite rings, another caller gets userbusy.
		other.send(7, "requestVoice");
		other.receive("userbusy");

		screen.onAccept();
		Intent answer = startedIntent(VideoAnswerActivity.class);
		// Both ids carry the rtc prefix on the answer screen.
		assertEquals("rtc7", answer.getStringExtra("selfId"));
		assertEquals("rtc8", answer.getStringExtra("otherId"));
		assertTrue(screen.isFinishing());
		waitFor("the ringing to stop", () -> !ringing());
		// The server counts the accept exactly once.
		waitFor("the accept counted", () -> me.acceptTotal == 1);
	}
}
