package com.zallaren.dnicall;

import com.alivc.player.AliVcMediaPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17, apart from LiveTest since each Peer numbered its messages from 1000 and UDPMessageService drops a
 * message id it has seen before (a static map); Peer ids are now unique in the JVM.
 */
public class LivePlayerTest extends Harness {

	/** J17: the player plays common/playURL, sends and gets live messages, and tells the page of back and exit. */
	@Test
	public void watchLive() throws Exception {
		signedIn(33, "viewer");
		servers.api.addUser(34, "host");
		Peer host = new Peer(34);
		WebActivity home = Robolectric.buildActivity(WebActivity.class).setup().get();
		// toLivePlayer starts the player. It is built from that started intent so it gets the
		// intent's extras.
		home.toLivePlayer("34");
		ActivityController<AliLivePlayerActivity> controller = Robolectric.buildActivity(AliLivePlayerActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		AliLivePlayerActivity player = controller.get();
		player.sendLiveMsg("commentToPush", "34", "nice"); // in the message service's first second
		// The host sees the comment with the sender's id, 33, as fromId.
		JSONObject comment = host.receive("liveMsgcommentToPush");
		assertEquals("nice", comment.getString("data"));
		assertEquals(33, comment.getInt("fromId"));
		waitForRelay(33);

		// The player prepares and plays only once it has a surface.
		surfaceCreated(player, R.id.AliLivePlayRelativeScroll);
		waitFor("the player prepared", () -> logged("LivePlayer ", " onPrepared  "));
		assertTrue(logged("LivePlayer ", " playUrl  rtmp://127.0.0.1/live/34"));
		AliVcMediaPlayer first = player.mPlayer;
		assertNotNull(first);
		surfaceDestroyed(player, R.id.AliLivePlayRelativeScroll); // to the background and back
		waitFor("the player stopped with its surface", () -> logged("LivePlayer ", "onStopped "));
		surfaceCreated(player, R.id.AliLivePlayRelativeScroll);
		// After the surface comes back, a new player instance must replace the one stopped with
		// the old surface.
		waitFor("a new player", () -> player.mPlayer != null && player.mPlayer != first);
		host.send(33, new JSONObject().put("type", "liveMsgcommentToPlay").put("data", "it's 50%"));
		// The text goes into a single-quoted JS string. So "it's 50%" becomes 'it\'s 50\x25', with
		// the apostrophe escaped and % written as \x25.
		waitForJs(player.webView, "javascript:onLiveMsg('it\\'s 50\\x25','34')");

		back(player);
		waitForJs(player.webView, "javascript:onKeyDownBack()");
		assertTrue(player.isFinishing());
		ProgressWebView page = player.webView;
		// Destroying the finished player must send removeViewer as the page's last JS.
		controller.pause().stop().destroy();
		assertEquals("javascript:removeViewer()", lastJs(page));
		// onStopped comes exactly twice: once when the surface was destroyed and once on destroy.
		assertEquals(2, ShadowLog.getLogsForTag("LivePlayer ").stream().filter(log -> log.msg.equals("onStopped ")).count());
	}
}
