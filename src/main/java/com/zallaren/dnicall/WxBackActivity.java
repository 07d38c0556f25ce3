/*
 * Takes a user profile as JSON text from the "userInfo" intent extra, reads the id, avatar URL,
 * nickname and sex from it, and posts the id to the server's login endpoint. If the reply has
 * status "ok", the user id, user name and key are stored in the "data" shared preferences and
 * WebActivity is restarted through its static current context. Any other status starts WebActivity
 * on the bundled registration page, passing the profile both as extras and as query parameters. A
 * parse error or a failed request finishes this activity.
 */
package com.zallaren.dnicall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zallaren.dnicall.util.Utility;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class WxBackActivity extends Activity {
	private static final String tag = "Dni WxBackActivity";
	/**
	 * Raw JSON text from the intent, forwarded unchanged to WebActivity in the registration
	 * branch.
	 */
	String userInfo;
	JSONObject userInfoJSON;
	String headimgurl;
	String nickname;
	String sex;
	String headimgBase64;
	Bitmap headimgBitmap;
	String province;
	String city;
	/**
	 * Any exception while parsing, such as a missing "openid" key or a non-numeric "sex", goes to
	 * the catch and closes the activity before any request is sent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setLayoutFullScreen();
		userInfo = this.getIntent().getStringExtra("userInfo");
		Log.e(tag, "onCreate");
		Log.e(tag, "" + userInfo);
		boolean hasUserInfo = Utility.isNotBlank(userInfo);
		try {
			if(hasUserInfo)
			{
				userInfoJSON = new JSONObject(userInfo);
				String openId = userInfoJSON.getString("openid");
				headimgurl = userInfoJSON.getString("headimgurl");
				nickname = userInfoJSON.getString("nickname");
				// Only the value 1 maps to "male"; 0, 2 or any other integer maps to "female".
				if(1 == userInfoJSON.getInt("sex"))
				{
					sex = "male";
				}else
				{
					sex = "female";
				}
				
				// Asynchronous: the rest of the flow happens in the response callbacks, not here.
				wxLogin(openId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
	
	public void setLayoutFullScreen(){
		// Lets content draw under the status bar, and the lines below make that bar transparent;
		// setStatusBarColor requires API 21 or later.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
	}
	
	/**
	 * Both branches start and finish through WebActivity.currentContext, so that static reference
	 * must point to a live WebActivity when the reply arrives.
	 */
	private void wxLogin(final String openId)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		String url = new String(Constants.webContext + "login/wxlogin");
		RequestParams params = new RequestParams();
		params.put("openId", openId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				Log.e(tag, " wexLogin onSuccess ");
				// Decodes with the platform default charset.
				String result = new String(bytes);
				// The response carries the AES key, so only its size is logged
				Log.e(tag, " wexLogin  " + result.length());
				try {
					JSONObject jsonObj = new JSONObject(result);
					String status = jsonObj.getString("status");
					if("ok".equals(status)){
						String userId = jsonObj.getString("userId");
						String userName = jsonObj.getString("userName");
						String aesKey = jsonObj.getString("aesKey");
						storageSet("userId", userId);
						storageSet("userName", userName);
						storageSet("aesKey", aesKey);
						// Reset before WebActivity is recreated, so the new instance sees it as
						// false.
						WebActivity.registerPushed = false;
						Intent webIntent = new Intent(WebActivity.currentContext, WebActivity.class);
						WebActivity.currentContext.startActivity(webIntent);
						// The old WebActivity is finished after the new one is started, and this
						// activity also closes.
						WebActivity.currentContext.finish();
						finish();
					}else
					{
						new Thread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(WebActivity.currentContext, WebActivity.class);
								intent.putExtra("nickname", nickname);
								intent.putExtra("sex", sex);
								intent.putExtra("headimgurl", headimgurl);
								// Example: openId "abc" with province "New York" gives
								// "openId=abc&province=New+York&...", because URLEncoder turns
								// spaces into '+'. If a key is missing, the catch keeps only the
								// pairs appended before it, and the page still opens.
								StringBuilder param = new StringBuilder("openId=" + openId);
								try {
									intent.putExtra("userInfo", userInfo);
									intent.putExtra("province", userInfoJSON.getString("province"));
									intent.putExtra("city", userInfoJSON.getString("city"));
									intent.putExtra("language", userInfoJSON.getString("language"));
									
									param.append("&province=" + URLEncoder.encode(userInfoJSON.getString("province"), "utf-8"));
									param.append("&city=" + URLEncoder.encode(userInfoJSON.getString("city"), "utf-8"));
									param.append("&nickname=" + URLEncoder.encode(userInfoJSON.getString("nickname"), "utf-8"));
									param.append("&sex=" +sex);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The query string is passed through the "url" extra.
								intent.putExtra("url", "file:///android_asset/web/html/regPage.html?" + param.toString());
								WebActivity.currentContext.startActivity(intent);
								WebActivity.currentContext.finish();
								finish();
							}
						}).start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				Log.e(tag, " wexLogin onFailure ");
				// A failed request closes the activity without starting WebActivity.
				finish();
			}
		});
	}
	
	/**
	 * Returns null for a null bitmap or on an IOException. It encodes JPEG at quality 100, and
	 * Base64.DEFAULT inserts line breaks into the output. Closing a ByteArrayOutputStream has no
	 * effect, so toByteArray after close still returns the data.
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
				baos.flush();
				baos.close();
				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Blocking download, so it must run off the main thread, because Android rejects network I/O
	 * there. Returns null when the stream does not decode as an image or an IOException occurs.
	 */
	private Bitmap returnBitmap(String url) {
        URL fileUrl = null;
        Bitmap bitmap = null;
		try {
			fileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) fileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * commit() writes synchronously. The "data" file is the same one the receivers read through
	 * storageGet.
	 */
	public void storageSet(String key, String val) {
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, val);
		editor.commit();
	}
}
