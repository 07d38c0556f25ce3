package com.zallaren.dnicall;

import android.app.Activity;
import android.content.Intent;

import com.zallaren.dnicall.servers.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends Harness {

	/** J1: the launcher's splash opens home, which registers the stored user and posts the device. */
	@Test
	public void launcherOpensHomeAndRegistersTheStoredUser() throws Exception {
		ApiServer.User user = servers.api.addUser(7, "seven");
		signIn(7, user.aesKey);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		assertTrue(splash instanceof LaunchScreenActivity);

		WebActivity home = next(WebActivity.class);
		assertTrue(splash.isFinishing());
		assertTrue(home.webView.url.endsWith("/web/html/home.html"));
		waitFor("the relay to hold user 7", () -> servers.relay.addressOf(7) != null);
		waitFor("the device info post", () -> Constants.vision.equals(user.version));
		assertEquals(android.os.Build.MODEL, user.model);
		assertEquals("MiPush registered", "YOUR_MI_APP_ID",
				app.getSharedPreferences("mipush", 0).getString("appId", null));
	}
}
