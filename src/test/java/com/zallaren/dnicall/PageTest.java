/*
 * Tests WebActivity's navigation and bridge calls. It covers pages pushed on one activity's web
 * view stack and pages opened in their own WebActivity. It also covers back handling that defers
 * to page hooks, screen flags, and values stored through the "activity" and "java" javascript
 * interfaces. Each bridge call is followed by idle() so posted work runs before the view stack,
 * last javascript or toast is checked.
 */
package com.zallaren.dnicall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageTest extends Harness {

	/** J3: pages open over home in its stack and backWebView or back leaves them; runActivityMethod runs; home asks twice before leaving. */
	@Test
	public void pagesOpenAndBackLeavesThem() throws Exception {
		signedIn(7, "seven");
		servers.api.addUser(5, "five");
		WebActivity home = fromLauncher().get();
		ProgressWebView homeView = home.webView;
		((WebActivity) shadowOf(homeView).getJavascriptInterface("activity")).newWebView(Constants.htmlPath + "userPage.html?userId=5");
		idle();
		ProgressWebView userView = home.webView;
		assertEquals(Constants.htmlPath + "userPage.html?userId=5", userView.url);
		assertSame(home, shadowOf(userView).getJavascriptInterface("activity"));
		home.newWebView(Constants.htmlPath + "message.html?userId=5");
		idle();
		// Home's view, the user page and the message page.
		assertEquals(3, home.webViewStack.size());
		// The current view must be the layout's top child so it is drawn over the others.
		assertSame(home.webView, home.mainLayout.getChildAt(home.mainLayout.getChildCount() - 1));

		// Going back pops the message page and runs the named function, with no arguments, on the
		// page below.
		home.backWebView("onMessage");
		idle();
		assertSame(userView, home.webView);
		assertEquals("javascript:onMessage()", lastJs(userView));

		home.runActivityMethod("setImmersiveMode");
		// An unknown method name must not fail; only the immersive flags are left.
		home.runActivityMethod("noSuchMethod");
		idle();
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE, uiFlags(home));

		// While an invitation is pending, back shows a wait toast instead of leaving; after
		// requestCancel the next back pops the user page and takes its view out of the layout.
		home.requestNew("5", "video");
		back(home);
		assertEquals("正在邀请，请稍等", ShadowToast.getTextOfLatestToast());
		home.requestCancel();
		back(home);
		assertSame(homeView, home.webView);
		assertEquals(-1, home.mainLayout.indexOfChild(userView));

		home.newWebView(Constants.htmlPath + "userPage.html?userId=5");
		idle();
		// "reload" reloads the page below once instead of being called as a function.
		home.backWebView("reload");
		idle();
		assertSame(homeView, home.webView);
		assertEquals(1, shadowOf(homeView).getReloadInvocations());

		// On home's last page the first back only warns and starts nothing; the second starts the
		// system home screen.
		back(home);
		assertEquals("再按一次返回桌面", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		back(home);
		Intent desktop = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, desktop.getAction());
		assertTrue(desktop.hasCategory(Intent.CATEGORY_HOME));
	}

	/** J29: screen flags, back to the page's hook while a mode is on, reload and js run on return. */
	@Test
	public void screenModesAndReturnHooks() throws Exception {
		ActivityController<WebActivity> home = fromLauncher();
		// Here the page runs in its own WebActivity, so back finishes that activity rather than
		// popping a view.
		ActivityController<WebActivity> page = openPage(home, "message.html?userId=5");
		WebActivity chat = page.get();

		chat.setFullScreenJS();
		idle();
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, uiFlags(chat));
		chat.setVisibleJS();
		idle();
		assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, uiFlags(chat));
		chat.reloadWebJS();
		idle();
		assertEquals(1, shadowOf(chat.webView).getReloadInvocations());

		// While an image is full screen, in edit mode or in the photo viewer, back calls the
		// page's hook and the activity stays open.
		chat.fullScreenImageShow();
		back(chat);
		assertEquals("javascript:javaHideFullScreenImage()", lastJs(chat.webView));
		chat.fullScreenImageHide();
		chat.setInEditIMGModel("true");
		back(chat);
		assertEquals("javascript:quitEditMIGModel()", lastJs(chat.webView));
		chat.setInPhotoSwipe("true");
		back(chat);
		assertEquals("javascript:exitPhotoSwiteView()", lastJs(chat.webView));
		chat.setInPhotoSwipe("false");
		assertFalse(chat.isFinishing());

		// Both return actions are held by the page and take effect in home once close resumes it:
		// one reload and one call of onMessage.
		chat.setReload("true");
		chat.runJsAfterBack("onMessage");
		back(chat);
		assertTrue(chat.isFinishing());
		close(page, home);
		WebActivity main = home.get();
		assertEquals(1, shadowOf(main.webView).getReloadInvocations());
		assertEquals("javascript:onMessage()", lastJs(main.webView));

		// On resume the reload function runs as javascript, not as a reload, so the count stays at
		// one.
		main.setReloadFun("reloadBalance");
		home.pause().resume();
		assertEquals("javascript:reloadBalance()", lastJs(main.webView));
		assertEquals(1, shadowOf(main.webView).getReloadInvocations());
	}

	/** J31: values a page stores through either bridge are kept in "data" and read back. */
	@Test
	public void pageValuesKeptAndReadBack() throws Exception {
		// as WxBackActivity opens the sign-up page for a new WeChat user
		Intent intent = new Intent(app, WebActivity.class);
		intent.putExtra("nickname", "Wei");
		intent.putExtra("sex", "1");
		intent.putExtra("headimgurl", "http://img/wei.png");
		intent.putExtra("url", Constants.htmlPath + "regPage.html?openId=o1");
		WebActivity reg = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		assertSame(reg, shadowOf(reg.webView).getJavascriptInterface("activity"));
		JSObject java = (JSObject) shadowOf(reg.webView).getJavascriptInterface("java");

		reg.storageSet("city", "Wuhan");
		assertEquals("Wuhan", java.storageGet("city"));
		java.storageSet("lang", "zh");
		assertEquals("zh", reg.storageGet("lang"));
		assertEquals("zh", app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("lang", null));
		// A missing key reads as an empty string, not null.
		assertEquals("", reg.storageGet("none"));

		assertEquals("Wei", reg.getNickname());
		assertEquals("1", reg.getSex());
		assertEquals("http://img/wei.png", reg.getHeadimgurl());
		assertEquals("", reg.getActivityCurrentL());
		assertEquals(Constants.webContext, reg.getWebContext());
		assertEquals(Constants.callPriceEnable, reg.getCallPriceEnable());
		reg.setWXStatus("true");
		assertTrue(Constants.wxStatus);
		reg.setWXStatus("false");
		assertFalse(Constants.wxStatus);

		// The java bridge's own actions: a toast, a vibration of 300 then 500 ms, and a list of
		// three messages for user 5.
		java.javaMethod();
		assertEquals("javascript调用了java方法！", ShadowToast.getTextOfLatestToast());
		java.accept();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[]{300, 500}, shadowOf(vibrator).getPattern());
		assertEquals(3, new JSONArray(java.getMessage(5)).length());
	}

	private ActivityController<WebActivity> fromLauncher() throws Exception {
		// Builds the launcher and returns the controller of the WebActivity it started.
		launcher();
		return started(WebActivity.class);
	}

	/** Opens a page in a new WebActivity (java.newPgae, as home's sign-in-page button does); home pauses before the page shows. */
	private ActivityController<WebActivity> openPage(ActivityController<WebActivity> home, String page) {
		// newPgae only starts an activity; the test builds it from the started intent and pauses
		// home first, as the system orders it.
		JSObject.getInstance().newPgae(Constants.htmlPath + page);
		ActivityController<WebActivity> opened = Robolectric.buildActivity(WebActivity.class, startedIntent(WebActivity.class));
		home.pause();
		return opened.setup();
	}

	/** The page has finished: it goes away and home shows again. */
	private static void close(ActivityController<WebActivity> page, ActivityController<WebActivity> home) {
		// Follows the order in which a finished activity leaves: it pauses, the one below resumes,
		// then it is stopped and destroyed.
		page.pause();
		home.resume();
		page.stop().destroy();
	}

	private static int uiFlags(Activity activity) {
		return activity.getWindow().getDecorView().getSystemUiVisibility();
	}
}
