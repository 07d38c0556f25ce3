package com.zallaren.dnicall;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import com.zallaren.dnicall.rtc.CallInviteActivity;
import com.zallaren.dnicall.servers.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11's invites that end without a call (split from CallInviteTest, whose accept leaves the app in a call). */
public class CallInviteEndTest extends Harness {
	private static int messageId = 1; // the app drops a message id it has seen once, for the whole run
	private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
	private ActivityController<WebActivity> home;
	private Peer caller;

	@Before
	public void signedInAtHome() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ApiServer.User me = servers.api.addUser(7, "seven");
		servers.api.addUser(8, "eight");
		signIn(7, me.aesKey);
		home = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)).setup();
		waitFor("the relay to hold user 7", () -> servers.relay.addressOf(7) != null);
		caller = new Peer(8);
	}

	/** J11: refusing sends the refusal and shows the call-over screen; the next request is answered, not busy. */
	@Test
	public void refusalIsSentAndEndsTheInvite() throws Exception {
		send("requestVoice");
		caller.receive("requestReceived");
		ActivityController<CallInviteActivity> invite = started(CallInviteActivity.class);
		waitFor("the ringing", this::ringing);
		invite.get().onRefuse();
		caller.receive("voiceRefuse");
		assertEquals("已拒绝邀请", startedIntent(CallOverActivity.class).getStringExtra("reason"));
		ended(invite);

		send("requestVoice");
		caller.receive("requestReceived");
		invite = started(CallInviteActivity.class);
		invite.get().onRefuse();
		caller.receive("voiceRefuse");
		ended(invite);
	}

	/** J11: an invite left for home is reopened by WebActivity.onResume, and the caller's cancel closes it. */
	@Test
	public void pendingInviteReopensOnResumeAndCallerCancelClosesIt() throws Exception {
		send("requestVoice");
		caller.receive("requestReceived");
		ActivityController<CallInviteActivity> left = started(CallInviteActivity.class);
		home.pause().stop();
		left.pause().stop();
		home.restart().start().resume();

		ActivityController<CallInviteActivity> invite = started(CallInviteActivity.class);
		assertEquals("7", invite.get().getIntent().getStringExtra("selfId"));
		assertEquals("8", invite.get().otherId);
		assertEquals("audio", invite.get().getIntent().getStringExtra("callType"));
		waitFor("the ringing", this::ringing);
		send("voiceCancel");
		assertEquals("对方已取消", startedIntent(CallOverActivity.class).getStringExtra("reason"));
		ended(invite);
		left.destroy();
	}

	private boolean ringing() {
		for (MediaPlayer player : players) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED && player.isLooping()) {
				return true;
			}
		}
		return false;
	}

	/** The screen closed itself and the ringing stopped; the system then takes it down. */
	private void ended(ActivityController<CallInviteActivity> invite) {
		assertTrue(invite.get().isFinishing());
		waitFor("the ringing to stop", () -> !ringing());
		invite.pause().stop().destroy();
	}

	/** Sends a message from the caller through the relay, as UDPMessageService lays it out. */
	private void send(String type) throws Exception {
		byte[] body = new JSONObject().put("type", type).toString().getBytes(UTF_8);
		byte[] packet = ByteBuffer.allocate(20 + body.length).putInt(0x00000BBB).putInt(caller.id).putInt(7)
				.putInt(messageId++).putInt(body.length).put(body).array();
		caller.socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(),
				servers.relay.getPort()));
	}

	private Intent startedIntent(Class<? extends Activity> activityClass) {
		Intent[] started = new Intent[1];
		waitFor(activityClass.getSimpleName() + " to start", () -> {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				if (activityClass.getName().equals(intent.getComponent().getClassName())) {
					started[0] = intent;
					return true;
				}
			}
			return false;
		});
		return started[0];
	}

	private <T extends Activity> ActivityController<T> started(Class<T> activityClass) {
		return Robolectric.buildActivity(activityClass, startedIntent(activityClass)).setup();
	}
}
