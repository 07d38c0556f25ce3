/*
 * Checks the Alipay and WeChat pay bridges of web pages and of a video call, with the package
 * manager shadowed so each app counts as installed or not. PayTask.answerPaid is called on the
 * class, and each test that sets it to true sets it back to false before it ends. The WeChat
 * request is read back from the intent the app starts.
 */
package com.zallaren.dnicall;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import android.widget.FrameLayout;

import com.alipay.sdk.app.PayTask;
import com.zallaren.dnicall.rtc.VideoOfferActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PayTest extends Harness {

	/** J18: no Alipay gives the toast; with Alipay an unpaid answer reaches onPlayError, a paid one onPlaySuccess. */
	@Test
	public void alipayFromAPage() {
		WebActivity page = Robolectric.buildActivity(WebActivity.class).setup().get();
		page.aliplay("order=1");
		// Without a handler for alipays: links the pay call only toasts; polled because the toast
		// is not shown at once.
		waitFor("the toast", () -> "没有安装支付宝，请选择其他支付方式".equals(ShadowToast.getTextOfLatestToast()));

		installAlipay();
		page.aliplay("order=2");
		waitForJs(page.webView, "javascript:onPlayError()");

		PayTask.answerPaid(true);
		page.aliplay("order=3");
		waitForJs(page.webView, "javascript:onPlaySuccess()");
		PayTask.answerPaid(false);
	}

	/** J19: the order JSON becomes the PayReq WeChat gets; return_code "error" sends nothing. */
	@Test
	public void weChatPayFromAPage() throws Exception {
		// WeChat counts as installed, with metadata naming its pay entry activity, which the sent
		// intent is expected to target.
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.applicationInfo = new ApplicationInfo();
		weChat.applicationInfo.packageName = "com.tencent.mm";
		weChat.applicationInfo.metaData = new Bundle();
		weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
				"com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
		shadowOf(app.getPackageManager()).installPackage(weChat);
		WebActivity page = Robolectric.buildActivity(WebActivity.class).setup().get();
		JSONObject order = new JSONObject().put("return_code", "SUCCESS").put("appid", "wxapp")
				.put("partnerid", "1900000109").put("prepayid", "wx201410272009395522657a690389285100")
				.put("noncestr", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS").put("timestamp", "1412000000").put("sign", "C380BEC2BFD727A4B6845133519F3AD6");

		// return_code "error" must stop the request; the always-true wait only lets pending
		// handlers run before the check that nothing reached WeChat.
		page.wxplay(order.put("return_code", "error").toString());
		waitFor("the page's handlers", () -> true);
		assertNull(toWeChat());

		page.wxplay(order.put("return_code", "SUCCESS").toString());
		// A one-slot array lets the lambda hand out the intent it found.
		Intent[] sent = new Intent[1];
		waitFor("the PayReq to WeChat", () -> (sent[0] = toWeChat()) != null);
		assertEquals("com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI", sent[0].getComponent().getClassName());
		// The extras rebuild the PayReq as WeChat would read it; the order holds no package value,
		// so "Sign=WXPay" comes from the app.
		PayReq req = new PayReq();
		req.fromBundle(sent[0].getExtras());
		assertEquals("wx201410272009395522657a690389285100", req.prepayId);
		assertEquals("1900000109", req.partnerId);
		assertEquals("Sign=WXPay", req.packageValue);
		assertEquals("1412000000", req.timeStamp);
		assertEquals("C380BEC2BFD727A4B6845133519F3AD6", req.sign);
	}

	/**
	 * J18 in a video call (VideoBase), which takes its own path: its gift page is told of a payment only
	 * when paid; unpaid gives the failure toast alone.
	 */
	@Test
	public void alipayInAVideoCall() throws Exception {
		signedIn(41, "payer");
		servers.api.addUser(42, "callee");
		installAlipay();
		cameras(1);
		ActivityController<VideoOfferActivity> screen = Robolectric.buildActivity(VideoOfferActivity.class,
				new Intent(app, VideoOfferActivity.class).putExtra("selfId", "rtc41").putExtra("otherId", "rtc42")).setup();
		VideoOfferActivity call = screen.get();
		// onGift adds the gift page as the video layout's last child, which is where the test
		// takes it from.
		call.onGift(null);
		FrameLayout video = call.findViewById(R.id.video_layout);
		ProgressWebView gifts = (ProgressWebView) video.getChildAt(video.getChildCount() - 1);
		call.aliplay("order=4");
		waitFor("the failure toast", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		// Unpaid must run no javascript on the gift page.
		assertFalse(lastJs(gifts).startsWith("javascript:"));

		PayTask.answerPaid(true);
		call.aliplay("order=5");
		waitForJs(gifts, "javascript:onPlaySuccess()");
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		PayTask.answerPaid(false);
		call.aliplay("order=6");
		// Counting toasts before closing shows a new toast even if its text repeats; the answer
		// arrives after the call screen is destroyed and must still toast.
		int toasts = ShadowToast.shownToastCount();
		screen.pause().stop().destroy(); // closed while Alipay runs
		waitFor("the failure toast after the call closed", () -> ShadowToast.shownToastCount() > toasts);
	}

	/** Alipay installed: something handles its alipays: links. */
	private void installAlipay() {
		// Alipay counts as installed when an activity takes VIEW intents with the alipays scheme.
		ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "com.eg.android.AlipayGphone.Scheme");
		IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
		scheme.addCategory(Intent.CATEGORY_DEFAULT);
		scheme.addDataScheme("alipays");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(alipay);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(alipay, scheme);
	}

	private Intent toWeChat() {
		Intent intent;
		// Takes started intents off the queue until one targets WeChat's package, so the other
		// intents are skipped and consumed.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if ("com.tencent.mm".equals(intent.getComponent().getPackageName())) {
				return intent;
			}
		}
		return null;
	}
}
