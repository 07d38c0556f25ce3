/*
 * Shows a live video stream under a transparent web page that carries the overlay UI. onCreate
 * adds a SurfaceView inside a scroll view and a web view that loads the local livePlay.html with
 * the liveId and the stored userId. When the surface is created, the activity posts the liveId to
 * the playURL endpoint and starts the player with the returned body as the stream URL. The page
 * calls back through the methods exposed as "activity", for messaging, storage, toasts, sounds,
 * payments and closing. Methods that touch the UI hand off to Handlers, which run on the main
 * thread because they are created during activity construction.
 */
package com.zallaren.dnicall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zallaren.dnicall.service.AnWebSocketClient;
import com.zallaren.dnicall.service.UdpMessage;
import com.zallaren.dnicall.util.PayResult;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

import org.json.JSONObject;

public class AliLivePlayerActivity extends Activity {
	static final String tag = "LivePlayer ";
	/**
	 * Set in onCreate and cleared in onDestroy, so it points at the running instance only while it
	 * exists.
	 */
	public static AliLivePlayerActivity currentContext = null;
	AliLivePlayerActivity context = null;
	SurfaceView mSurfaceView;
	AliVcMediaPlayer mPlayer;
	/**
	 * Static, so once wxPlayHD creates it, later instances reuse it.
	 */
	public static IWXAPI api = null;
	ProgressWebView webView;
	/**
	 * Receives JSON messages with type, data and fromId and forwards them to the page's JavaScript
	 * callbacks.
	 */
	public android.os.Handler msgHD = new android.os.Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(tag, " msgHD ");
			try {
				JSONObject json = (JSONObject) msg.obj;
				String data = escapeJs(json.getString("data"));
				String type = json.getString("type");
				String fromId = escapeJs(json.getString("fromId"));
				// Matches on the end of the type only, so any prefix before, for example,
				// "commentToPlay" is accepted, and types matching no branch are dropped.
				if (type.endsWith("commentToPlay")) {
					webView.loadUrl(String.format("javascript:onLiveMsg('%s','%s')", data, fromId));
				} else if (type.endsWith("addViewerToPlay")) {
					webView.loadUrl(String.format("javascript:onNewView('%s','%s')", data, fromId));
				} else if (type.endsWith("removeViewerToPlay")) {
					webView.loadUrl(String.format("javascript:onViewerQuit('%s','%s')",  data,fromId));
				} else if (type.endsWith("giftToPlay")) {
					webView.loadUrl(String.format("javascript:onGift('%s','%s')", data, fromId));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// Makes a value safe to place inside a single-quoted JS string in a javascript: URL
	private static String escapeJs(String s) {
		// Backslashes are doubled first, so the backslashes added for the later replacements are
		// not doubled again; for example it's 5% becomes it\'s 5\x25.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
				.replace("%", "\\x25");
	}

	Handler finishHD = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			context.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_ali_live_player);
		context = this;
		currentContext = this;
		mSurfaceView = new SurfaceView(this);
		SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
		// Sizes both the surface buffer and, further down, its layout from the screen size held by
		// WebActivity.
		surfaceHolder.setFixedSize(WebActivity.widthPixels, WebActivity.heightPixels);
		final String liveId = getIntent().getStringExtra("liveId");
		Log.d(tag, " onCreate ");
		Log.d(tag, " liveId " + liveId);

		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.d(tag, " surfaceCreated ");
				// Runs each time the surface is (re)created, so every new surface fetches the URL
				// again and builds a new player.
				getPlayUrl(liveId);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Log.d(tag, " surfaceChanged ");
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.d(tag, " surfaceDestroyed ");
				// the player is built on this surface; surfaceCreated builds a new one
				if (mPlayer != null) {
					mPlayer.stop();
					mPlayer.destroy();
					mPlayer = null;
				}
			}
		});
		ScrollView scroll = (ScrollView) findViewById(R.id.AliLivePlayRelativeScroll);
		RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(WebActivity.widthPixels,
				WebActivity.heightPixels);
		scroll.addView(mSurfaceView, surfaceParams);

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.AliLivePlayRelativeMain);

		webView = new ProgressWebView(this);
		// Exposes every @JavascriptInterface method below to the page as window.activity.
		webView.addJavascriptInterface(this, "activity");
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Both values are URL-encoded; userId comes from the same "data" preferences that
		// storageGet reads.
		webView.loadUrl("file:///android_asset/web/html/livePlay.html?liveId=" + Uri.encode(liveId) + "&userId="
				+ Uri.encode(storageGet("userId")));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		mainLayout.addView(webView, params);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		currentContext = null;
		context = null;
		// Releases the player in case surfaceDestroyed has not already done so.
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.destroy();
			mPlayer = null;
		}
		if(webView!=null){
			// Lets the page announce that this viewer left.
			webView.loadUrl("javascript:removeViewer()");
		}
	}
	private void initPlay(String url) {
		Log.d(tag, " initPlay  ");

		// Binds the player to the current surface, so it must be rebuilt after surfaceDestroyed.
		mPlayer = new AliVcMediaPlayer(context, mSurfaceView);
		mPlayer.setVideoScalingMode(MediaPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
		mPlayer.setPreparedListener(new MediaPlayer.MediaPlayerPreparedListener() {
			@Override
			public void onPrepared() {
				Log.d(tag, " onPrepared  ");

				// Starts playback once the stream is ready.
				mPlayer.play();
			}
		});
		mPlayer.prepareAndPlay(url);
		mPlayer.setSEIDataListener(new MediaPlayer.MediaPlayerSEIDataListener() {
			@Override
			public void onSeiUserUnregisteredData(String data) {
				Log.e(tag, "onSeiUserUnregisteredData " + data);
			}
		});
		mPlayer.setInfoListener(new MediaPlayer.MediaPlayerInfoListener() {
			@Override
			public void onInfo(int what, int extra) {
				Log.d(tag, "onInfo ");
			}
		});
		mPlayer.setErrorListener(new MediaPlayer.MediaPlayerErrorListener() {
			@Override
			public void onError(int code, String msg) {
				Log.d(tag, "onError  " + msg);
			}
		});
		mPlayer.setCompletedListener(new MediaPlayer.MediaPlayerCompletedListener() {
			@Override
			public void onCompleted() {
				Log.d(tag, "onCompleted ");
			}
		});
		mPlayer.setStoppedListener(new MediaPlayer.MediaPlayerStoppedListener() {
			@Override
			public void onStopped() {
				Log.d(tag, "onStopped ");
			}
		});
	}

	private void getPlayUrl(String liveId) {
		Log.d(tag, " getPlayUrl " + liveId);

		RequestParams params = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		String path = new String(Constants.webContext + "common/playURL");
		Log.d(tag, " path " + path);

		// liveId must be a decimal integer, or Integer.valueOf throws before any request is sent;
		// it is sent under the "userId" parameter.
		params.put("userId", Integer.valueOf(liveId));
		client.post(path, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On failure no player is built and the video area stays empty.
				Log.d(tag, " playUrl  onFailure");

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The whole response body is taken as the stream URL.
					String playUrl = new String(responseBody, "utf-8");
					Log.d(tag, " playUrl  " + playUrl);
					// The response can arrive after the activity has been destroyed, and in that
					// case no player is built.
					if (!isDestroyed()) {
						initPlay(playUrl);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	@android.webkit.JavascriptInterface
	public void sendLiveMsg(String type, String toId, String data) {
		UdpMessage msg = new UdpMessage();
		msg.setMessageType("liveMsg" + type);
		msg.setMessageData(data);
		// toId must parse as an int, or NumberFormatException is thrown back through the bridge.
		msg.setToId(Integer.valueOf(toId));
		msg.messageSendCount = 0;
		AnWebSocketClient.sendMsg(msg);
	}

	@android.webkit.JavascriptInterface
	public void finishJS() {
		finishHD.sendEmptyMessage(0);
	}

	@android.webkit.JavascriptInterface
	public String storageGet(String key) {
		SharedPreferences settings = MyApplication.getInstance().getSharedPreferences("data",
				Context.MODE_PRIVATE);
		String value = settings.getString(key, "");
		return value;
	}

	@android.webkit.JavascriptInterface
	public void storageSet(String key, String val) {
		SharedPreferences settings = MyApplication.getInstance().getSharedPreferences("data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, val);
		// commit writes synchronously, so a storageGet that follows sees the value.
		editor.commit();
	}

	Handler playSoundEffectHD = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			playSoundEffect();
		}
	};

	@android.webkit.JavascriptInterface
	public void playSoundEffectJS() {
		// Bridge calls arrive off the main thread, so the sound is played from playSoundEffectHD
		// instead.
		playSoundEffectHD.sendEmptyMessage(0);
	}

	AudioManager audioManager = null;

	private void playSoundEffect() {
		// The AudioManager is looked up once and then cached.
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);

	}

	@android.webkit.JavascriptInterface
	public void nativeToast(String content) {
		Message msg = Message.obtain();
		msg.obj = content;
		// Handed to toastHD so the toast is shown on the main thread.
		toastHD.sendMessage(msg);
	}

	private android.os.Handler toastHD = new android.os.Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final String content = (String) msg.obj;
			Toast.makeText(context, content, Toast.LENGTH_LONG).show();
		}
	};

	// --------- ali play -------------------------------
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_AUTH_FLAG = 2;

	@SuppressLint("HandlerLeak")

	Handler alipayHD = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Checks whether any app handles the payment URI scheme, and stops with a toast if
			// none does.
			if (!checkAliPayInstalled(context)) {
				Toast.makeText(context, "没有安装支付宝，请选择其他支付方式", Toast.LENGTH_SHORT).show();
			} else {
				Runnable payRunnable = new Runnable() {

					@Override
					public void run() {
						PayTask alipay = new PayTask(context);
						// payV2 returns only after the payment flow finishes, so it runs on a
						// worker thread and the result goes back to the main thread through
						// mHandler; it uses the orderInfo that aliplay stored.
						Map<String, String> result = alipay.payV2(context.orderInfo, true);
						Log.e("msp", result.toString());
						Log.e("orderInfo", context.orderInfo);
						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};
				Thread payThread = new Thread(payRunnable);
				payThread.start();
			}
		}
	};
	/**
	 * Written by aliplay and read by the payment thread.
	 */
	private String orderInfo;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// Only the status string "9000" leads to the success path; any other status,
				// including null, calls onPlayError in the page.
				if (TextUtils.equals(resultStatus, "9000")) {
					String call = "javascript:onPlaySuccess()";
					webView.loadUrl(call);
					Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
					String call = "javascript:onPlayError()";
					webView.loadUrl(call);
				}
				break;
			}

			}

		};
	};

	@android.webkit.JavascriptInterface
	public void aliplay(String orderInfo) {
		// The order string is stored before the handler is signalled, because the payment thread
		// reads it from this field.
		this.orderInfo = orderInfo;
		alipayHD.sendEmptyMessage(0);
	}

	// --------- wx play -------------------------------
	Handler wxPlayHD = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PayReq request = (PayReq) msg.obj;
			if (api == null) {
				// Created and registered only once, on the first payment request.
				api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
				api.registerApp("YOUR_WX_APP_ID");
			}
			Log.d(tag, " wxplay appId " + request.appId);
			Log.d(tag, " wxplay partnerId " + request.partnerId);
			Log.d(tag, " wxplay prepayId " + request.prepayId);
			Log.d(tag, " wxplay nonceStr " + request.nonceStr);
			Log.d(tag, " wxplay timeStamp " + request.timeStamp);
			Log.d(tag, " wxplay sign " + request.sign);
			api.sendReq(request);
		}
	};

	@android.webkit.JavascriptInterface
	public void wxplay(String orderInfo) {
		try {
			Log.d(tag, " wxplay " + orderInfo);
			JSONObject jsonObject = new JSONObject(orderInfo);

			Log.d(tag, " wxplay " + jsonObject.toString());

			// An order whose return_code is "error" is dropped without any page callback.
			if ("error".equals(jsonObject.getString("return_code")))
				return;

			PayReq request = new PayReq();
			// getString throws on any missing key, and the catch below only logs it, so an
			// incomplete order sends nothing.
			request.appId = jsonObject.getString("appid");
			request.partnerId = jsonObject.getString("partnerid");
			request.prepayId = jsonObject.getString("prepayid");
			// Fixed value, not read from the order JSON.
			request.packageValue = "Sign=WXPay";
			request.nonceStr = jsonObject.getString("noncestr");
			request.timeStamp = jsonObject.getString("timestamp");
			request.sign = jsonObject.getString("sign");
			Message msg = Message.obtain();
			msg.obj = request;
			wxPlayHD.sendMessage(msg);
		} catch (Exception e) {
			Log.e(tag, e.toString());
		}
	}

	public static boolean checkAliPayInstalled(Context context) {
		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ComponentName componentName = intent.resolveActivity(context.getPackageManager());
		// resolveActivity returns null when no installed app handles the URI.
		return componentName != null;
	}

	/**
	 * Not exposed to the page; native code calls this to report a successful payment to it.
	 */
	public void onPlaySuccess() {
		if (webView != null) {
			String call = "javascript:onPlaySuccess()";
			webView.loadUrl(call);
		}
	}

	public void onPlayError() {
		if (webView != null) {
			String call = "javascript:onPlayError()";
			webView.loadUrl(call);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The page is told about the back key, and the event then still goes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String call = "javascript:onKeyDownBack()";
			webView.loadUrl(call);
		}

		return super.onKeyDown(keyCode, event);
	}

}
