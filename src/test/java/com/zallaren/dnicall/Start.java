package com.zallaren.dnicall;

import android.app.Activity;
import android.content.Intent;

import com.zallaren.dnicall.servers.ApiServer;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: plays the host's part and nothing more. Starts the stand-in servers on
 * loopback, launches the manifest's launcher as a user signed in before, and prints each screen
 * that opens and what the servers received. Run: mvn -B -q test -Dtest=Start
 */
public class Start extends Harness {

	@Test
	public void start() throws Exception {
		// A user signed in before, so the splash goes on to the web screen without the sign-in
		// page.
		ApiServer.User user = signedIn(1, "demo");
		System.out.println("servers: api and signalling " + Constants.webContext + ", relay "
				+ Constants.dniMessageIp + ":" + Constants.dniMessagePort);
		Activity screen = launcher();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		// The splash is done once it has started its next screen and is finishing.
		waitFor("the splash to finish", () -> {
			Intent intent = shadowOf(app).peekNextStartedActivity();
			return intent != null && screen.isFinishing();
		});
		WebActivity web = next(WebActivity.class);
		System.out.println("screen: " + web.getClass().getSimpleName() + " showing " + web.webView.url);
		// Both arrive asynchronously after the web screen opens: the relay registration and the
		// device info upload that sets user.version.
		waitFor("the relay registration and the device info", () -> servers.relay.addressOf(1) != null
				&& user.version != null);
		System.out.println("relay: user 1 registered from " + servers.relay.addressOf(1));
		System.out.println("api: device info of user 1: model " + user.model + ", rom " + user.rom
				+ ", version " + user.version);
	}
}
