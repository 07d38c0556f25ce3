/*
 * Robolectric tests of outgoing call requests from signed-in user 7 to user 8. Requests go either
 * through the call screen opened by requestVideo or requestVoice, or straight from the page
 * through requestNew. A Peer with id 8 receives the relayed requests and sends the replies. The
 * tests check that requests repeat until requestReceived and that the server counts one request.
 * They also check that accept, cancel, refusal and busy each end the ringing and screen with the
 * right reason, and that the page gets the matching javascript callbacks. Setup signs in user 7,
 * adds user 8, opens WebActivity on userPage.html for user 8, and waits for user 7's relay
 * connection.
 */
package com.zallaren.dnicall;

import android.content.Intent;

import com.zallaren.dnicall.rtc.CallRequestActivity;
import com.zallaren.dnicall.rtc.VideoOfferActivity;
import com.zallaren.dnicall.servers.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CallRequestTest extends Harness {
	private ApiServer.User callee;
	private WebActivity page;
	private Peer peer;

	@Before
	public void signedInOnUserPage() throws Exception {
		sounds(60000);
		cameras(1);
		signedIn(7, "seven");
		callee = servers.api.addUser(8, "eight");
		page = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)
				.putExtra("url", "file:///android_asset/web/html/userPage.html?userId=8")).setup().get();
		waitForRelay(7);
		peer = new Peer(8);
	}

	/** J9: the call screen rings and resends until the callee has the request, and opens the offer on accept. */
	@Test
	public void videoCallRingsResendsUntilReceivedAndOpensOfferOnAccept() throws Exception {
		// The second argument comes back as the offer screen's "price" extra after the accept.
		page.requestVideo("8", "60");
		ActivityController<CallRequestActivity> call = started(CallRequestActivity.class);
		ProgressWebView view = ReflectionHelpers.getField(call.get(), "webView");
		assertTrue(view.url.endsWith("/videoRequest.html?userId=8"));
		waitFor("the ringing", this::ringing);
		// Two receipts before any reply show the request being resent, yet the server counts a
		// single request.
		peer.receive("requestVideo");
		peer.receive("requestVideo");
		waitFor("the request counted", () -> callee.requestTotal == 1);

		peer.send(7, "requestReceived");
		waitForJs(view, "javascript:requestReceived()"); // the page told
		// What is still in flight is taken first, so the following 1.5 second window only holds
		// sends made after requestReceived.
		peer.arriving(500);
		assertFalse("request resent after requestReceived", peer.arriving(1500).contains("requestVideo"));
		// Ringing continues after requestReceived; only the resending stops.
		assertTrue(ringing());

		peer.send(7, "videoAccept");
		Intent offer = startedIntent(VideoOfferActivity.class);
		// Both ids reach the offer screen with an "rtc" prefix.
		assertEquals("rtc7", offer.getStringExtra("selfId"));
		assertEquals("rtc8", offer.getStringExtra("otherId"));
		assertEquals("60", offer.getStringExtra("price"));
		// The accept both finishes the call screen and stops the ringing.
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
		// A cancel from the caller sends voiceCancel to user 8 and shows the call-over screen with
		// its reason.
		call.get().onCancel();
		peer.receive("voiceCancel");
		assertEquals("取消通话", startedIntent(CallOverActivity.class).getStringExtra("reason"));
		ended(call);

		page.requestVoice("8", "0");
		call = started(CallRequestActivity.class);
		peer.send(7, "voiceRefuse");
		assertEquals("对方已拒绝", startedIntent(CallOverActivity.class).getStringExtra("reason"));
		ended(call);

		page.requestVoice("8", "0");
		call = started(CallRequestActivity.class);
		peer.send(7, "userbusy");
		assertEquals("对方正忙", startedIntent(CallOverActivity.class).getStringExtra("reason"));
		ended(call);

		page.requestVoice("8", "0");
		call = started(CallRequestActivity.class);
		waitFor("the ringing", this::ringing);
		// Even without a cancel, destroying a ringing screen must stop the sound.
		call.pause().stop().destroy(); // taken down by the system
		assertFalse("ringing after the screen closed", ringing());
	}

	/** J10: a request from the page is resent each second; requestReceived and the accept reach the page. */
	@Test
	public void pageRequestIsResentAndAcceptReachesThePage() throws Exception {
		// No call screen opens on this path; replies come back as javascript calls on
		// page.webView.
		page.requestNew("8", "video");
		peer.receive("requestVideo");
		peer.receive("requestVideo");
		waitFor("the request counted", () -> callee.requestTotal == 1);
		peer.send(7, "requestReceived");
		waitForJs(page.webView, "javascript:requestReceived()");

		peer.send(7, "videoAccept");
		Intent offer = startedIntent(VideoOfferActivity.class);
		assertEquals("rtc7", offer.getStringExtra("selfId"));
		assertEquals("rtc8", offer.getStringExtra("otherId"));
		waitForJs(page.webView, "javascript:onAccept()");
		// After the accept, the page's cancel also leaves nothing to resend.
		page.requestCancel();
		peer.arriving(500);
		assertFalse("request resent after the accept", peer.arriving(1500).contains("requestVideo"));
	}

	/** J10: a refusal and a busy callee reach the page and stop the resending, as the page's cancel does. */
	@Test
	public void refusalBusyAndCancelEndThePageRequest() throws Exception {
		page.requestNew("8", "audio");
		peer.receive("requestVoice");
		peer.send(7, "voiceRefuse");
		waitForJs(page.webView, "javascript:onRefuse()");
		peer.arriving(500);
		assertFalse("request resent after the refusal", peer.arriving(1500).contains("requestVoice"));
		// Each outcome is followed by the page's cancel before the next requestNew.
		page.requestCancel();

		page.requestNew("8", "audio");
		peer.receive("requestVoice");
		peer.send(7, "userbusy");
		waitForJs(page.webView, "javascript:onUserBusy()");
		peer.arriving(500);
		assertFalse("request resent when busy", peer.arriving(1500).contains("requestVoice"));
		page.requestCancel();

		page.requestNew("8", "audio");
		page.requestNew("8", "audio"); // asked twice, one request resent
		peer.receive("requestVoice");
		page.requestCancel();
		// The static in-request flag is cleared by the cancel.
		assertFalse(WebActivity.isInRequest);
		peer.arriving(500);
		assertFalse("request resent after the cancel", peer.arriving(1500).contains("requestVoice"));
	}

	/** The screen closed itself without ringing; the system then takes it down. */
	private void ended(ActivityController<CallRequestActivity> call) {
		// The screen must have finished by itself, with ringing already stopped, before the test
		// tears it down.
		assertTrue(call.get().isFinishing());
		assertFalse(ringing());
		call.pause().stop().destroy();
	}
}
