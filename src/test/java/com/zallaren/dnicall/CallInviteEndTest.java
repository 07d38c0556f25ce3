package com.zallaren.dnicall;

import android.app.KeyguardManager;
import android.content.Intent;

import com.zallaren.dnicall.rtc.CallInviteActivity;
import com.zallaren.dnicall.service.AnWebSocketClient;
import com.zallaren.dnicall.service.PlaySoundService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11's invites that end without a call (split from CallInviteTest, whose accept leaves the app in a call). */
public class CallInviteEndTest extends Harness {
	private ActivityController<WebActivity> home;
	private Peer caller;

	@Before
	public void signedInAtHome() throws Exception {
		sounds(60000);
		signedIn(7, "seven");
		servers.api.addUser(8, "eight");
		home = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)).setup();
		waitForRelay(7);
		caller = new Peer(8);
	}

	/** J11: refusing sends the refusal and shows the call-over screen; the next request is answered, not busy. */
	@Test
	public void refusalIsSentAndEndsTheInvite() throws Exception {
		caller.send(7, "requestVoice");
		// The callee acknowledges the request before the invite screen opens.
		caller.receive("requestReceived");
		ActivityController<CallInviteActivity> invite = started(CallInviteActivity.class);
		waitFor("the ringing", this::ringing);
		// A second play while ringing must still be stopped by the refusal, which ended checks.
		app.startService(new Intent(app, PlaySoundService.class).putExtra("action", "playSound")); // a second play
		invite.get().onRefuse();
		caller.receive("voiceRefuse");
		assertEquals("已拒绝邀请", startedIntent(CallOverActivity.class).getStringExtra("reason"));
		ended(invite);

		// A request after the refusal must get requestReceived, not userbusy.
		caller.send(7, "requestVoice");
		caller.receive("requestReceived");
		invite = started(CallInviteActivity.class);
		invite.get().onRefuse();
		caller.receive("voiceRefuse");
		ended(invite);
	}

	/** J11: an invite left for home is reopened by WebActivity.onResume, and the caller's cancel closes it. */
	@Test
	public void pendingInviteReopensOnResumeAndCallerCancelClosesIt() throws Exception {
		caller.send(7, "requestVoice");
		caller.receive("requestReceived");
		ActivityController<CallInviteActivity> left = started(CallInviteActivity.class);
		// Home and the invite both go to the background; resuming home must open a fresh invite
		// screen.
		home.pause().stop();
		left.pause().stop();
		home.restart().start().resume();

		ActivityController<CallInviteActivity> invite = started(CallInviteActivity.class);
		// The reopened invite keeps the ids and the call type of the pending request.
		assertEquals("7", invite.get().getIntent().getStringExtra("selfId"));
		assertEquals("8", invite.get().otherId);
		assertEquals("audio", invite.get().getIntent().getStringExtra("callType"));
		waitFor("the ringing", this::ringing);
		Peer other = new Peer(9);
		// User 9's cancel must not end user 8's invite.
		other.send(7, "voiceCancel");
		other.receive("udpMessageConfirm");
		other.arriving(300);
		assertTrue("another user's cancel leaves the invite ringing", ringing() && !invite.get().isFinishing());
		caller.send(7, "voiceCancel");
		assertEquals("对方已取消", startedIntent(CallOverActivity.class).getStringExtra("reason"));
		ended(invite);
		// The first screen, left in the background, is still open and is taken down here.
		left.destroy();
	}

	/** The screen closed itself and the ringing stopped; the system then takes it down. */
	private void ended(ActivityController<CallInviteActivity> invite) {
		assertTrue(invite.get().isFinishing());
		waitFor("the ringing to stop", () -> !ringing());
		// Kept before destroy so its state can be checked afterwards.
		KeyguardManager.KeyguardLock unlocked = AnWebSocketClient.keyguardLock;
		invite.pause().stop().destroy();
		assertTrue("the keyguard is back", shadowOf(unlocked).isEnabled());
	}
}
