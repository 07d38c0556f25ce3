/*
 * Drives a host's live broadcast through the calls its web page makes on AliLivePushActivity. It
 * checks the page's javascript callbacks, the pusher's log lines and the fake API server's inLive
 * flag for that user. A nested content provider answers MediaStore audio queries with one song for
 * the background-music steps.
 */
package com.zallaren.dnicall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import com.zallaren.dnicall.servers.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LiveTest extends Harness {

	/** J16: preview, start at common/pushURL with the heartbeat, pause, resume, BGM, controls, messages, stop. */
	@Test
	public void goLive() throws Exception {
		ApiServer.User user = signedIn(31, "host");
		WebActivity home = Robolectric.buildActivity(WebActivity.class).setup().get();
		home.toLivePushJS();
		AliLivePushActivity push = next(AliLivePushActivity.class);
		// The preview surface is created, destroyed and created again before the push starts, so
		// the pusher must come back from the background first.
		surfaceCreated(push, R.id.AliLivePushScrollView1);
		surfaceDestroyed(push, R.id.AliLivePushScrollView1); // to the background and back
		surfaceCreated(push, R.id.AliLivePushScrollView1);
		push.startPushJs();
		waitForJs(push.webView, "javascript:onPushStarted()");
		assertEquals("rtmp://127.0.0.1/live/31", push.pushUrl);
		// The push URL ends in the user id 31; inLive changes on the server later, so it is
		// polled.
		waitFor("setInLive", () -> user.inLive);

		push.pausePushJs();
		waitForJs(push.webView, "javascript:onPushPauesed()");
		waitFor("resetInLive on pause", () -> !user.inLive);
		push.resumePushJs();
		waitForJs(push.webView, "javascript:onPushResumed()");
		waitFor("setInLive on resume", () -> user.inLive);

		// Registers Songs under the authority "media", which MediaStore's audio URIs use, so
		// getLocalMusic's query reaches it.
		Robolectric.setupContentProvider(Songs.class, "media");
		JSONArray songs = new JSONArray(push.getLocalMusic());
		assertEquals("Song", songs.getJSONObject(0).getString("song"));
		String bgm = songs.getJSONObject(0).getString("url");
		// The shadow retriever answers only for paths given metadata; these 2000 ms become the
		// total in the progress callback.
		ShadowMediaMetadataRetriever.addMetadata(bgm, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		push.playBGM(bgm);
		waitForJs(push.webView, "javascript:onBGMProgress(1500,2000)");
		waitForJs(push.webView, "javascript:onBGMCompleted()");
		// The calls from here on give the page no callback to wait for; the log checks below show
		// that the pusher took them without an SDK error.
		push.playBGM(bgm);
		push.pauseBGM();
		push.resumeBGM();
		push.setBGMVolume("30");
		push.setFaceFilterOn("true");
		push.setFaceFilter("White", "60");
		push.setMute("true");
		push.switchCameraJS();
		push.sendSEI("hello viewers");
		waitFor("the SEI sent", () -> logged(" LivePush ", "onSendMessage"));
		assertTrue(logged("LivePush  ", "onPaused") && logged("LivePush  ", "onResumed"));
		assertFalse("the pusher took every call", logged(" LivePush ", "onSDKError"));

		Peer viewer = new Peer(32);
		viewer.send(31, new JSONObject().put("type", "liveMsgcommentToPush").put("data", "hi \"host\""));
		// The quotes in the viewer's text reach the page escaped inside a double-quoted javascript
		// string, with the sender id as the second argument.
		waitForJs(push.webView, "javascript:onLiveMsg(\"hi \\\"host\\\"\",\"32\")");

		push.stopPushJs();
		waitForJs(push.webView, "javascript:onPushStoped()");
		waitFor("resetInLive on stop", () -> !user.inLive);
	}

	/** The device's MediaStore with one song on it. */
	public static class Songs extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor songs = new MatrixCursor(new String[] { Media._ID, Media.TITLE, Media.DISPLAY_NAME, Media.ARTIST,
					Media.DURATION, Media.SIZE, Media.DATA, Media.IS_MUSIC });
			// The file is never created; its path only keys the metadata the test registers.
			File file = new File(getContext().getCacheDir(), "song.mp3");
			// Values follow the projection order; the title is "Singer - Song" while the list is
			// expected to name the song "Song", and the data path is what playBGM gets as its url.
			songs.addRow(new Object[] { 1, "Singer - Song", "song.mp3", "<unknown>", 2000, 32000, file.getPath(), 1 });
			return songs;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded; the test calls none of its write
			// operations.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
