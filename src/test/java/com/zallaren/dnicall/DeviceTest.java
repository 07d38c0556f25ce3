/*
 * Drives WebActivity's page-facing methods under Robolectric and checks what each leaves on the
 * device: dialogs and the javascript: callback loaded after a button press, toast, vibration,
 * spinner, clipboard, sound players, voice recording, location and permission requests. Most tests
 * build home with open(); the location test keeps its ActivityController so it can end the
 * activity's lifecycle. Sound tests call sounds() first, so each MediaPlayer the app creates is
 * appended to players in creation order, and they pick players by that index. The main looper is
 * idled before each assertion so that work the app posts there has run.
 */
package com.zallaren.dnicall;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.zallaren.dnicall.service.PlaySoundService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends Harness {

	/** J20: dialogs answer the page; toast, vibration, spinner and clipboard (the click has nothing to observe). */
	@Test
	public void dialogsAndFeedback() throws Exception {
		WebActivity home = open();
		home.nativeAlert("saved", "Note");
		AlertDialog alert = dialog();
		assertEquals("saved", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		// The click alone is not enough; idle() runs what the button queued before lastJs reads
		// the WebView's last loaded URL.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:alertCallBack()", lastJs(home.webView));

		// The empty fourth argument gives the cancel button its default label, "取消"; further down,
		// an empty third argument gives the positive button "确定".
		home.nativeConfirm("leave?", "Ask", "Yes", "");
		AlertDialog confirm = dialog();
		assertEquals("Yes", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("取消", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("javascript:confirmCallBack(false)", lastJs(home.webView));
		home.nativeConfirm("leave?", "Ask", "", "No");
		confirm = dialog();
		assertEquals("确定", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:confirmCallBack(true)", lastJs(home.webView));

		home.nativeToast("hi");
		home.vibrateJS();
		home.playSoundEffectJS();
		home.showProgress("");
		idle();
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		// vibrateJS vibrates for 20 ms; playSoundEffectJS has nothing the shadows record, so it is
		// only called.
		assertEquals(20, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		View spinner = home.findViewById(R.id.loadingView);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// The spinner must be shown and animated; hideProgress must take it to GONE, not
		// INVISIBLE.
		assertTrue(spinner.getAnimation() != null);
		home.hideProgress();
		idle();
		assertEquals(View.GONE, spinner.getVisibility());

		home.clipCopyJS("copied");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** J21: a page's sounds and the ringtone service play the asset named. */
	@Test
	public void soundsPlayTheirAssets() throws Exception {
		// Every source reports 300 ms, so these players are still STARTED when checked.
		sounds(300);
		WebActivity home = open();
		home.playSoundJS("msgnotify.mp3");
		home.playGiftSoundJS("car");
		idle();
		// Index 0 is the page sound and index 1 the gift sound, made in call order; the gift name
		// "car" maps to audio/car.mp3.
		assertPlaying(players.get(0), "audio/msgnotify.mp3");
		assertPlaying(players.get(1), "audio/car.mp3");

		// The ringtone comes from PlaySoundService, not the page, and is the third player made.
		sound("playSound");
		MediaPlayer ring = players.get(2);
		assertPlaying(ring, "audio/rBBGdFQrsy2APGw8AAC0sUeah7g217.mp3");
		assertTrue(ring.isLooping());
		assertEquals(AudioManager.STREAM_RING, shadowOf(ring).getTheAudioStreamType());
		sound("stopSound");
		// stopSound ends the ring player rather than just pausing it; the next service sound gets
		// a fourth player.
		assertEquals(State.END, shadowOf(ring).getState());
		sound("msgnotify");
		assertPlaying(players.get(3), "audio/msgnotify.mp3");
	}

	/** J22: a voice note is recorded into cache/sounds, played back, and the page told at its end. */
	@Test
	public void voiceNoteRecordedAndPlayedBack() throws Exception {
		// 500 ms is shorter than the 600 ms idled at the end, so the last playback runs out.
		sounds(500);
		WebActivity home = open();
		home.startRecordJS();
		idle();
		// startRecordJS has made exactly one file under cache/sounds, and the recorder writes to
		// it.
		File[] notes = new File(app.getCacheDir(), "sounds").listFiles();
		assertEquals(1, notes.length);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(home.mediaRecorder).getState());
		assertEquals(notes[0].getAbsolutePath(), shadowOf(home.mediaRecorder).getOutputPath());
		home.stopRecordJS();
		idle();
		// stopRecordJS drops the recorder, so a new recording needs a new one.
		assertNull(home.mediaRecorder);

		home.playRecordJS();
		idle();
		// Playback reads the recorded file by its path.
		assertEquals(DataSource.toDataSource(notes[0].getAbsolutePath()), shadowOf(players.get(0)).getDataSource());
		assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
		home.stopPlayRecordJS();
		idle();
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		home.playRecordJS();
		// Idling past the 500 ms length completes the player, and completion tells the page
		// through playRecordOver().
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("javascript:playRecordOver()", lastJs(home.webView));
	}

	/** J23: with no provider on the page hears locationFailed; with permission and GPS, the position and updates. */
	@Test
	public void locationReachesThePage() throws Exception {
		ActivityController<WebActivity> screen = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)).setup();
		WebActivity home = screen.get();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// With GPS and network providers both off, requestGPS falls back to locationFailed().
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		home.requestGPS();
		idle();
		assertEquals("javascript:locationFailed()", lastJs(home.webView));

		home.requestGPSPermission();
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		// The location request uses code 222 and GlobalVal.gpspermissions.
		assertEquals(222, asked.requestCode);
		assertArrayEquals(GlobalVal.gpspermissions, asked.requestedPermissions);
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// requestGPS reports the last known fix first; simulateLocation then reaches the page
		// through the update listener it registered.
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(30.5, 114.25));
		home.requestGPS();
		idle();
		assertEquals("javascript:showLocation(30.5,114.25)", lastJs(home.webView));
		gps.simulateLocation(location(31.0, 121.5));
		idle();
		assertEquals("javascript:showLocation(31.0,121.5)", lastJs(home.webView));
		screen.pause().stop().destroy();
		// Destroying the activity must unregister every location listener.
		assertTrue("updates stop with the page", gps.getRequestLocationUpdateListeners().isEmpty());
	}

	/** J24: the permissions are asked for, camera and microphone tried once, the results stored. */
	@Test
	public void permissionsAskedOnceAndStored() throws Exception {
		// One camera at id 0 lets checkCameraPermission open it.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		WebActivity home = open();
		home.requestPermission();
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		assertEquals(200, asked.requestCode);
		assertArrayEquals(GlobalVal.permissions, asked.requestedPermissions);
		// requestPermission records that it asked by storing "true" under "permission".
		assertEquals("true", home.storageGet("permission"));

		assertTrue(home.checkCameraPermission());
		assertTrue(home.checkAudioPermission());
		assertEquals("true", home.storageGet("CameraRequest"));
		assertEquals("true", home.storageGet("AudioRequest"));
		// a second camera appears: had the check asked again it would open the last one
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		assertTrue(home.checkCameraPermission());
		// Still 0: the second check used the stored result instead of opening a camera again.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	/** WebActivity as the app opens it after sign-in (home). */
	private WebActivity open() {
		return Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)).setup().get();
	}

	private void assertPlaying(MediaPlayer player, String asset) {
		// asset() gives the offset-based source that sounds() set up, so it matches what the app's
		// players received.
		assertEquals(asset(asset), shadowOf(player).getDataSource());
		assertEquals(State.STARTED, shadowOf(player).getState());
	}

	/** Starts PlaySoundService as AnWebSocketClient and CallInviteActivity do. */
	private void sound(String action) {
		// Built with the application context from MyApplication, as those callers do.
		Intent intent = new Intent(MyApplication.getContext(), PlaySoundService.class);
		intent.putExtra("action", action);
		app.startService(intent);
		// runServices hands the intent to PlaySoundService at once, so the player exists when this
		// returns.
		runServices();
	}

	private static AlertDialog dialog() {
		// Idling first lets a dialog the app queued be shown, so the latest one is the one just
		// asked for.
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Location location(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
