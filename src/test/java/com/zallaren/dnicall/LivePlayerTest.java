package com.zallaren.dnicall;

import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zallaren.dnicall.servers.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17, apart from LiveTest: UDPMessageService drops a message id it has seen before (a static map), and
 * each Peer numbers its messages from 1000, so a second live-message test in the same JVM loses its first.
 */
public class LivePlayerTest extends Harness {
	private AliLivePlayerActivity player;

	/** J17: the player plays common/playURL, sends and gets live messages, and tells the page of back and exit. */
	@Test
	public void watchLive() throws Exception {
		ApiServer.User user = servers.api.addUser(33, "viewer");
		servers.api.addUser(34, "host");
		signIn(33, user.aesKey);
		Peer host = new Peer(34);
		WebActivity home = Robolectric.buildActivity(WebActivity.class).setup().get();
		waitFor("the relay to hold user 33", () -> servers.relay.addressOf(33) != null);
		home.toLivePlayer("34");
		ActivityController<AliLivePlayerActivity> controller = Robolectric.buildActivity(AliLivePlayerActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		player = controller.get();
		surfaceCreated();
		waitFor("the player prepared", () -> logged(" onPrepared  "));
		assertTrue(logged(" playUrl  rtmp://127.0.0.1/live/34"));
		assertNotNull(player.mPlayer);

		player.sendLiveMsg("commentToPush", "34", "nice");
		JSONObject comment = host.receive("liveMsgcommentToPush");
		assertEquals("nice", comment.getString("data"));
		assertEquals(33, comment.getInt("fromId"));
		host.send(33, new JSONObject().put("type", "liveMsgcommentToPlay").put("data", "it's 50%"));
		page("javascript:onLiveMsg('it\\'s 50\\x25','34')");

		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		page("javascript:onKeyDownBack()");
		assertTrue(player.isFinishing());
		ProgressWebView page = player.webView;
		controller.pause().stop().destroy();
		assertEquals("javascript:removeViewer()", shadowOf(page).getLastLoadedUrl());
		assertTrue(logged("onStopped "));
	}

	/** The system creates the activity's video surface (Robolectric leaves that to the test). */
	private void surfaceCreated() {
		SurfaceView surface = (SurfaceView) ((ViewGroup) player.findViewById(R.id.AliLivePlayRelativeScroll)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	private void page(String call) {
		waitFor(call, () -> call.equals(shadowOf(player.webView).getLastLoadedUrl()));
	}

	private static boolean logged(String msg) {
		return ShadowLog.getLogsForTag("LivePlayer ").stream().anyMatch(item -> item.msg.equals(msg));
	}
}
