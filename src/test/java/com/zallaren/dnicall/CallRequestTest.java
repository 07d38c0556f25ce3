package com.zallaren.dnicall;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;

import com.zallaren.dnicall.rtc.CallRequestActivity;
import com.zallaren.dnicall.rtc.VideoOfferActivity;
import com.zallaren.dnicall.servers.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallRequestTest extends Harness {
	private static int messageId = 1; // the app drops a message id it has seen once, for the whole run
	private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
	private ApiServer.User callee;
	private WebActivity page;
	private Peer peer;

	@Before
	public void signedInOnUserPage() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		ApiServer.User me = servers.api.addUser(7, "seven");
		callee = servers.api.addUser(8, "eight");
		signIn(7, me.aesKey);
		page = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)
				.putExtra("url", "file:///android_asset/web/html/userPage.html?userId=8")).setup().get();
		waitFor("the relay to hold user 7", () -> servers.relay.addressOf(7) != null);
		peer = new Peer(8);
	}

	/** J9: the call screen rings and resends until the callee has the request, and opens the offer on accept. */
	@Test
	public void videoCallRingsResendsUntilReceivedAndOpensOfferOnAccept() throws Exception {
		page.requestVideo("8", "60");
		ActivityController<CallRequestActivity> call = started(CallRequestActivity.class);
		ProgressWebView view = ReflectionHelpers.getField(call.get(), "webView");
		assertTrue(view.url.endsWith("/videoRequest.html?userId=8"));
		waitFor("the ringing", this::ringing);
		peer.receive("requestVideo");
		peer.receive("requestVideo");
		waitFor("the request counted", () -> callee.requestTotal == 1);

		send(7, "requestReceived");
		waitFor("the page told", () -> "javascript:requestReceived()".equals(shadowOf(view).getLastLoadedUrl()));
		arriving(500);
		assertFalse("request resent after requestReceived", arriving(1500).contains("requestVideo"));
		assertTrue(ringing());

		send(7, "videoAccept");
		Intent offer = startedIntent(VideoOfferActivity.class);
		assertEquals("rtc7", offer.getStringExtra("selfId"));
		assertEquals("rtc8", offer.getStringExtra("otherId"));
		assertEquals("60", offer.getStringExtra("price"));
		assertTrue(call.get().isFinishing());
		assertFalse(ringing());
		call.pause().stop().destroy();
	}

	/** J9: the caller's cancel, the callee's refusal and a busy callee each end the call screen with their reason. */
	@Test
	public void callScreenEndsOnCancelRefusalAndBusy() throws Exception {
		page.requestVoice("8", "0");
		ActivityController<CallRequestActivity> call = started(CallRequestActivity.class);
		peer.receive("requestVoice");
		call.get().onCancel();
		peer.receive("voiceCancel");
		assertEquals("取消通话", startedIntent(CallOverActivity.class).getStringExtra("reason"));
		ended(call);

		page.requestVoice("8", "0");
		call = started(CallRequestActivity.class);
		send(7, "voiceRefuse");
		assertEquals("对方已拒绝", startedIntent(CallOverActivity.class).getStringExtra("reason"));
		ended(call);

		page.requestVoice("8", "0");
		call = started(CallRequestActivity.class);
		send(7, "userbusy");
		assertEquals("对方正忙", startedIntent(CallOverActivity.class).getStringExtra("reason"));
		ended(call);
	}

	/** J10: a request from the page is resent each second; requestReceived and the accept reach the page. */
	@Test
	public void pageRequestIsResentAndAcceptReachesThePage() throws Exception {
		page.requestNew("8", "video");
		peer.receive("requestVideo");
		peer.receive("requestVideo");
		waitFor("the request counted", () -> callee.requestTotal == 1);
		send(7, "requestReceived");
		waitFor("requestReceived on the page", () -> pageGot("requestReceived"));

		send(7, "videoAccept");
		Intent offer = startedIntent(VideoOfferActivity.class);
		assertEquals("rtc7", offer.getStringExtra("selfId"));
		assertEquals("rtc8", offer.getStringExtra("otherId"));
		waitFor("onAccept on the page", () -> pageGot("onAccept"));
		page.requestCancel();
		arriving(500);
		assertFalse("request resent after the accept", arriving(1500).contains("requestVideo"));
	}

	/** J10: a refusal and a busy callee reach the page and stop the resending, as the page's cancel does. */
	@Test
	public void refusalBusyAndCancelEndThePageRequest() throws Exception {
		page.requestNew("8", "audio");
		peer.receive("requestVoice");
		send(7, "voiceRefuse");
		waitFor("onRefuse on the page", () -> pageGot("onRefuse"));
		arriving(500);
		assertFalse("request resent after the refusal", arriving(1500).contains("requestVoice"));
		page.requestCancel();

		page.requestNew("8", "audio");
		peer.receive("requestVoice");
		send(7, "userbusy");
		waitFor("onUserBusy on the page", () -> pageGot("onUserBusy"));
		arriving(500);
		assertFalse("request resent when busy", arriving(1500).contains("requestVoice"));
		page.requestCancel();

		page.requestNew("8", "audio");
		peer.receive("requestVoice");
		page.requestCancel();
		assertFalse(WebActivity.isInRequest);
		arriving(500);
		assertFalse("request resent after the cancel", arriving(1500).contains("requestVoice"));
	}

	private boolean pageGot(String function) {
		return ("javascript:" + function + "()").equals(shadowOf(page.webView).getLastLoadedUrl());
	}

	private boolean ringing() {
		for (MediaPlayer player : players) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED && player.isLooping()) {
				return true;
			}
		}
		return false;
	}

	/** The screen closed itself without ringing; the system then takes it down. */
	private void ended(ActivityController<CallRequestActivity> call) {
		assertTrue(call.get().isFinishing());
		assertFalse(ringing());
		call.pause().stop().destroy();
	}

	/** Sends a message from the peer through the relay, as UDPMessageService lays it out. */
	private void send(int to, String type) throws Exception {
		byte[] body = new JSONObject().put("type", type).toString().getBytes(UTF_8);
		byte[] packet = ByteBuffer.allocate(20 + body.length).putInt(0x00000BBB).putInt(peer.id).putInt(to)
				.putInt(messageId++).putInt(body.length).put(body).array();
		peer.socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(),
				servers.relay.getPort()));
	}

	/** The types of the messages reaching the peer over that time, the app running meanwhile. */
	private List<String> arriving(long ms) throws Exception {
		List<String> types = new ArrayList<>();
		byte[] buffer = new byte[1500];
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			runServices();
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				peer.socket.receive(packet);
				types.add(new JSONObject(new String(buffer, 20, packet.getLength() - 20, UTF_8)).getString("type"));
			} catch (SocketTimeoutException e) {
				// nothing this round
			}
		}
		return types;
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
