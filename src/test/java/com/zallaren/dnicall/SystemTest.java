/*
 * Drives the signed-in home WebActivity through its JavaScript-facing methods and checks, through
 * Robolectric shadows, which system screens, downloads and page callbacks follow: the MP4 player,
 * the ROM's autostart and app settings screens, the browser, an APK download and then its
 * installer, and the device's line number. Every test but the gift one first calls home, which
 * signs user 7 in, launches the app and takes the WebActivity it opens. The gift test runs
 * Main2TestActivity on its own and steps its view animations with frames, because Robolectric
 * draws no frames.
 */
package com.zallaren.dnicall;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zallaren.dnicall.test.Main2TestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemTest extends Harness {

	/** J26: playMp4 opens the player, which plays the url and closes at its end. */
	@Test
	public void playMp4PlaysTheUrl() throws Exception {
		WebActivity home = home();
		String url = "https://example.org/video/intro.mp4";
		home.playMp4(url);
		MP4PlayerActivity player = next(MP4PlayerActivity.class);
		// The player's content view holds the VideoView as its first child, and that view's shadow
		// records the URI and the play state set on it.
		ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(url, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Calling the completion listener directly plays the end of the video, after which the
		// player must be finishing.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	/** J27: autostart screen of the ROM, app settings, browser, and the APK download then its installer. */
	@Test
	public void systemScreensOpen() throws Exception {
		WebActivity home = home();
		// The MIUI version property makes the ROM look like MIUI, so goToStartSetJS must pick the
		// autostart screen of the MIUI security center.
		ShadowSystemProperties.override("ro.miui.ui.version.name", "V125");
		home.goToStartSetJS();
		assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
				started("the autostart screen").getComponent());

		home.goToAppSetJS();
		Intent settings = started("the app settings");
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

		// The url reaches the ACTION_VIEW intent unchanged, query included.
		home.openWebJS("https://example.org/news?id=3");
		Intent browser = started("the browser");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.org/news?id=3"), browser.getData());

		String apkUrl = Constants.webContext + "download/dnicall.apk";
		home.installNewApk(apkUrl, "dnicall.apk");
		DownloadManager downloads = app.getSystemService(DownloadManager.class);
		// Waits until the shadow DownloadManager holds exactly one request, then reads its id from
		// the first row of an unfiltered query, which is only unambiguous because there is a
		// single request.
		waitFor("the download", () -> shadowOf(downloads).getRequestCount() == 1);
		Cursor cursor = downloads.query(new DownloadManager.Query());
		cursor.moveToFirst();
		long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		DownloadManager.Request request = shadowOf(downloads).getRequest(id);
		assertEquals(Uri.parse(apkUrl), shadowOf(request).getUri());
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/dnicall.apk"));
		assertNull("no installer before the download completes", shadowOf(app).peekNextStartedActivity());
		// the system's download finishes
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The broadcast carries the id of the finished download; only after it may the installer
		// open, and it must open the URI the DownloadManager gives for that id.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Intent installer = started("the installer");
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(downloads.getUriForDownloadedFile(id), installer.getData());
	}

	/** J28: the line number goes to the page's onNativePhoneNumber. */
	@Test
	public void ownNumberGoesToThePage() throws Exception {
		WebActivity home = home();
		// The shadow sets what getLine1Number returns; unknownNumberGoesToThePageEmpty leaves it
		// unset to cover the null case.
		shadowOf(home.getSystemService(TelephonyManager.class)).setLine1Number("13800138000");
		home.getNativePhoneNumber();
		waitForJs(home.webView, "javascript:onNativePhoneNumber('13800138000')");
	}

	/** J28: a SIM that holds no number (getLine1Number null) gives the page an empty number. */
	@Test
	public void unknownNumberGoesToThePageEmpty() throws Exception {
		WebActivity home = home();
		home.getNativePhoneNumber();
		waitForJs(home.webView, "javascript:onNativePhoneNumber('')");
	}

	/** J32: the gift screen flies a rocket, a car at 10 s and a rocket at 20 s, each after its tip slides in. */
	@Test
	public void giftScreenFliesRocketCarRocket() throws Exception {
		// visible() attaches the views to a window so they are laid out, which frames needs when
		// it initializes animations from view and parent sizes.
		Main2TestActivity screen = Robolectric.buildActivity(Main2TestActivity.class).setup().visible().get();
		ImageView gift = screen.findViewById(R.id.giftViewImage);
		View tip = screen.findViewById(R.id.giftTip);
		// The gift image must cycle rocket, car, rocket; each round steps 1.1 s for the tip to
		// slide in, 3.5 s for the flight and 5.5 s of pause, 10.1 s in all, so each next gift
		// shows close to 10 s after the last.
		for (String name : new String[]{"rocket", "car", "rocket"}) {
			Bitmap image = BitmapFactory.decodeStream(app.getAssets().open("web/image/gift/" + name + ".png"));
			assertTrue(name, ((BitmapDrawable) gift.getDrawable()).getBitmap().sameAs(image));
			frames(1100, gift, tip);
			assertEquals("the tip has slid in", View.VISIBLE, tip.getVisibility());
			float[] moved = frames(3500, gift, tip);
			// A rocket must move only vertically (x shift 0, y shift above 0) and a car only
			// horizontally; comparing the two booleans checks both directions, so a car that moves
			// vertically fails the first line too.
			assertEquals(name + " across", "rocket".equals(name), moved[0] == 0 && moved[1] > 0);
			assertEquals(name + " across", "car".equals(name), moved[0] > 0 && moved[1] == 0);
			assertEquals("the tip has slid out", View.INVISIBLE, tip.getVisibility());
			frames(5500, gift, tip);
		}
	}

	/**
	 * Signs user 7 in, launches the app and returns the WebActivity it opens.
	 */
	private WebActivity home() throws Exception {
		signedIn(7, "seven");
		launcher();
		return next(WebActivity.class);
	}

	/**
	 * The one-element array lets the lambda hand out the intent it takes from the queue of started
	 * activities.
	 */
	private Intent started(String what) {
		Intent[] intent = new Intent[1];
		waitFor(what, () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
		return intent[0];
	}

	/**
	 * The display's frames, which Robolectric does not draw: each 16 ms frame steps the animation
	 * of each view (a parent draws a child while it animates, visible or not). Gives the largest
	 * shift of the first view in x and y.
	 */
	private float[] frames(long ms, View... views) {
		// moved keeps the largest absolute x and y translation seen; values receives the nine
		// floats of the 3x3 transform matrix.
		float[] moved = new float[2];
		float[] values = new float[9];
		// With ms 1100 the loop runs 69 steps (t = 0, 16, ..., 1088), so the clock moves 1104 ms,
		// a little past the time asked for.
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			for (View view : views) {
				Animation animation = view.getAnimation();
				// Views with no animation or with an ended one are skipped, so a view whose
				// animation ends mid-run stops counting.
				if (animation == null || animation.hasEnded()) {
					continue;
				}
				// The animation gets view and parent sizes before its first step, as a parent's
				// draw would give; animations relative to the view or parent need these sizes.
				if (!animation.isInitialized()) {
					View parent = (View) view.getParent();
					animation.initialize(view.getWidth(), view.getHeight(), parent.getWidth(), parent.getHeight());
				}
				Transformation frame = new Transformation();
				// getTransformation at the animation clock that idleFor advanced computes this
				// frame and moves the animation's state, so hasEnded can turn true and its
				// listeners run.
				animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), frame);
				// Only the first view's shift is measured; the other views (the tip) are stepped
				// so that their animations advance.
				if (view == views[0]) {
					frame.getMatrix().getValues(values);
					moved[0] = Math.max(moved[0], Math.abs(values[Matrix.MTRANS_X]));
					moved[1] = Math.max(moved[1], Math.abs(values[Matrix.MTRANS_Y]));
				}
			}
		}
		return moved;
	}
}
