/*
 * Runs the cold start a user sees: the launcher activity is built, the activity it starts is taken
 * as home, and the test then waits on the fake API server's user record for the device post.
 */
package com.zallaren.dnicall;

import android.app.Activity;

import com.zallaren.dnicall.servers.ApiServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends Harness {

	/** J1: the launcher's splash opens home, which registers the stored user and posts the device. */
	@Test
	public void launcherOpensHomeAndRegistersTheStoredUser() throws Exception {
		ApiServer.User user = signedIn(7, "seven");
		Activity splash = launcher();
		assertTrue(splash instanceof LaunchScreenActivity);

		WebActivity home = next(WebActivity.class);
		assertTrue(splash.isFinishing());
		assertTrue(home.webView.url.endsWith("/web/html/home.html"));
		waitForRelay(7);
		// Polled because the post lands later; the model is read only after the version has
		// arrived.
		waitFor("the device info post", () -> Constants.version.equals(user.version));
		assertEquals(android.os.Build.MODEL, user.model);
		assertEquals("MiPush registered", "YOUR_MI_APP_ID",
				app.getSharedPreferences("mipush", 0).getString("appId", null));
	}
}
