package com.zallaren.dnicall;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;

import com.zallaren.dnicall.rtc.CallInviteActivity;
import com.zallaren.dnicall.rtc.VideoAnswerActivity;
import com.zallaren.dnicall.servers.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accepted invite leaves the app in a call (a static flag), so the invites that end go in CallInviteEndTest. */
public class CallInviteTest extends Harness {
	private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
	private int messageId = 1;

	/** J11: a video request rings the invite screen; accept opens the answer screen; others get busy meanwhile. */
	@Test
	public void videoInviteRingsAndAcceptOpensTheAnswerScreen() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		ApiServer.User me = servers.api.addUser(7, "seven");
		servers.api.addUser(8, "eight");
		signIn(7, me.aesKey);
		Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)).setup();
		waitFor("the relay to hold user 7", () -> servers.relay.addressOf(7) != null);
		Peer caller = new Peer(8);

		send(caller, "requestVideo");
		caller.receive("requestReceived");
		CallInviteActivity screen = next(CallInviteActivity.class);
		waitFor("the ringing", this::ringing);
		ProgressWebView view = ReflectionHelpers.getField(screen, "webView");
		assertTrue(view.url.endsWith("/videoInvite.html?userId=8"));

		Peer other = new Peer(9);
		send(other, "requestVoice");
		other.receive("userbusy");

		screen.onAccept();
		Intent answer = startedIntent(VideoAnswerActivity.class);
		assertEquals("rtc7", answer.getStringExtra("selfId"));
		assertEquals("rtc8", answer.getStringExtra("otherId"));
		assertTrue(screen.isFinishing());
		waitFor("the ringing to stop", () -> !ringing());
		waitFor("the accept counted", () -> me.acceptTotal == 1);
	}

	private boolean ringing() {
		for (MediaPlayer player : players) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED && player.isLooping()) {
				return true;
			}
		}
		return false;
	}

	/** Sends a message through the relay, as UDPMessageService lays it out; the app drops an id it has seen. */
	private void send(Peer from, String type) throws Exception {
		byte[] body = new JSONObject().put("type", type).toString().getBytes(UTF_8);
		byte[] packet = ByteBuffer.allocate(20 + body.length).putInt(0x00000BBB).putInt(from.id).putInt(7)
				.putInt(messageId++).putInt(body.length).put(body).array();
		from.socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(),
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
}
