/*
 * Hosts a camera live-push screen: a SurfaceView shows the Alivc pusher's preview, and a local
 * HTML page in a ProgressWebView drives pushing, background music, beauty settings and toasts. The
 * page reaches native code through the @JavascriptInterface methods of this activity, registered
 * as the JavaScript object "activity". Most of those methods post their pusher calls to handler so
 * that they run on the main thread. Pusher callbacks travel back the other way as javascript: URLs
 * loaded into the page. Once a push starts or resumes, a Timer posts live/setInLive to the server
 * every 30 seconds; pausing or stopping cancels the Timer, and those events and a destroyed
 * surface post live/resetInLive. The push URL is fetched from common/pushURL on the first start
 * and cached in pushUrl, and room events handed to msgHD as JSON are forwarded to the page.
 */
package com.zallaren.dnicall;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.alivc.component.custom.AlivcLivePushCustomDetect;
import com.alivc.component.custom.AlivcLivePushCustomFilter;
import com.alivc.live.detect.TaoFaceFilter;
import com.alivc.live.filter.TaoBeautyFilter;
import com.alivc.live.pusher.AlivcLivePushBGMListener;
import com.alivc.live.pusher.AlivcLivePushConfig;
import com.alivc.live.pusher.AlivcLivePushError;
import com.alivc.live.pusher.AlivcLivePushErrorListener;
import com.alivc.live.pusher.AlivcLivePushInfoListener;
import com.alivc.live.pusher.AlivcLivePushNetworkListener;
import com.alivc.live.pusher.AlivcLivePusher;
import com.alivc.live.pusher.AlivcPreviewDisplayMode;
import com.alivc.live.pusher.AlivcResolutionEnum;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zallaren.dnicall.util.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AliLivePushActivity extends Activity {
	static final String tag = " LivePush ";
	/**
	 * Holds the most recently created instance and is set back to null in onDestroy, so code
	 * reading it must check for null once the screen is gone.
	 */
	public static AliLivePushActivity currentContext = null;
	/**
	 * Built in initPush with 540P resolution and aspect-fill preview, then handed to the pusher's
	 * init.
	 */
	AlivcLivePushConfig mAlivcLivePushConfig;
	AlivcLivePusher mAlivcLivePusher;

	/**
	 * Same object as this; assigned in onCreate before initPush, which passes it to the pusher's
	 * init.
	 */
	public AliLivePushActivity context  ;
	
	ProgressWebView webView;
	
	/**
	 * Main-thread handler created in onCreate. Bridge calls arrive on the WebView's JavaScript
	 * thread and Timer ticks arrive on the Timer's thread, so both post their pusher, WebView and
	 * HTTP work here.
	 */
	Handler handler;
	
	/**
	 * Forwards room events to the page. msg.obj must be a JSONObject with string fields data, type
	 * and fromId; a missing field or any other obj type throws, and the exception is caught and
	 * printed. Type is matched by suffix, so any prefix before commentToPush and the other names
	 * is accepted, and an unmatched type is dropped.
	 */
	public Handler msgHD = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Log.d(tag, " msgHD ");
			try{
				JSONObject json = (JSONObject) msg.obj;
				String data = json.getString("data");
				String type = json.getString("type");
				String fromId = json.getString("fromId");

				// 参数以 JS 字符串字面量传入，避免内容中的引号破坏脚本
				if (type.endsWith("commentToPush")) {
					// For data he said "hi" and fromId 42, this loads javascript:onLiveMsg("he
					// said \"hi\"","42").
					webView.loadUrl(String.format("javascript:onLiveMsg(%s,%s)", JSONObject.quote(data),JSONObject.quote(fromId)));
				} else if (type.endsWith("addViewerToPush")) {
					//观众加入直播间被调用
					webView.loadUrl(String.format("javascript:onNewView(%s,%s)", JSONObject.quote(data),JSONObject.quote(fromId)));
				} else if (type.endsWith("removeViewerToPush")) {
					//观众离开直播间被调用
					webView.loadUrl(String.format("javascript:onViewerQuit(%s,%s)", JSONObject.quote(data),JSONObject.quote(fromId)));
				} else if (type.endsWith("giftToPush")) {
					//观众送礼物时被调用
					webView.loadUrl(String.format("javascript:onGift(%s,%s)", JSONObject.quote(data),JSONObject.quote(fromId)));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		};
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(tag, " onDestroy ");
		// The static reference is cleared and the heartbeat cancelled before the pusher is
		// released, so the Timer posts no further setInLive ticks for this screen.
		currentContext = null;
		stopLiveTimer();
		mAlivcLivePusher.destroy();
	}
	
	/**
	 * Heartbeat timer; null whenever no setInLive schedule is running.
	 */
	Timer liveTimer = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ali_live_push);
		// Keeps the display awake for the whole broadcast.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// These assignments must come before initPush and initPushListener: init receives context,
		// and the listener callbacks capture handler.
		context = this;
		currentContext = this;
		handler = new Handler();
		
		Log.d(tag, " onCreate ");
		
		initPush();
		initPushListener();
		final SurfaceView mSurfaceView = new SurfaceView(this);
        SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
        // The surface buffer uses the same WebActivity width and height as the web view added
        // later, so the preview and the page cover the same area.
        surfaceHolder.setFixedSize(WebActivity.widthPixels,   WebActivity.heightPixels);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.d(tag, " surfaceDestroyed ");
				// Losing the surface ends the push, if one is running, stops the preview, and
				// tells the server the user is no longer live.
				if (mAlivcLivePusher.isPushing()) 
					mAlivcLivePusher.stopPush();
				mAlivcLivePusher.stopPreview();
				resetInLive();
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.d(tag, " surfaceCreated ");
				// Preview starts asynchronously once the surface exists; onPreviewStarted then
				// resets all beauty settings.
				mAlivcLivePusher.startPreviewAysnc(mSurfaceView);
				Log.d(tag, " startPreview ");
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {
				Log.d(tag, String.format(" surfaceChanged  %d %d %d ", format,width,height));
			}
		});
		
		ScrollView scroll = (ScrollView)findViewById(R.id.AliLivePushScrollView1);
		ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(WebActivity.widthPixels,   WebActivity.heightPixels);
		scroll.addView(mSurfaceView, params);
		// The web view is added last and goes into R.id.AliLivePushRelativeMain, not into the
		// scroll view that holds the preview.
		initWebView();
		
	}

	private void initWebView() {
		webView = new ProgressWebView(this);
		webView.addJavascriptInterface(this, "activity");
		// A transparent background keeps areas the page leaves unpainted from hiding what lies
		// behind the web view.
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The page receives the stored userId as liveId; storageGet returns an empty string when
		// no userId is stored.
		webView.loadUrl("file:///android_asset/web/html/livePush.html?liveId=" + storageGet("userId"));
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				WebActivity.widthPixels, WebActivity.heightPixels);
		RelativeLayout mainLayout =(RelativeLayout)findViewById(R.id.AliLivePushRelativeMain);
		mainLayout.addView(webView, params);
	}
	
	@JavascriptInterface
	public void pauseBGM(){
		Log.d(tag,"pauseBGM  ");
		// Bridge methods run on the WebView's JavaScript thread, so the pusher call is posted to
		// the main-thread handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mAlivcLivePusher.pauseBGM();
			}
		});
		
	}

	@JavascriptInterface
	public void resumeBGM(){
		Log.d(tag,"resumeBGM  ");
		handler.post(new Runnable() {
			@Override
			public void run() {
				mAlivcLivePusher.resumeBGM();
			}
		});
		
	}

	@JavascriptInterface
	public void setBGMVolume(final String volume){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// volume must be a decimal integer string such as "50"; it is parsed inside the
				// runnable, on the main thread.
				mAlivcLivePusher.setBGMVolume(Integer.valueOf(volume));
			}
		});
	}

	@JavascriptInterface
	public void setCaptureVolume(final String volume){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Same contract as setBGMVolume: a decimal integer string, parsed on the main
				// thread.
				mAlivcLivePusher.setCaptureVolume(Integer.valueOf(volume));
			}
		});
	}
	
	@JavascriptInterface
	public void sendSEI(final String msg){
		// Unlike most bridge methods, this runs on the calling thread without posting, and while
		// no push is running the message is dropped without notice.
		if (mAlivcLivePusher.isPushing()) {
			 Log.d(tag, " sendSEI " + msg);
			mAlivcLivePusher.sendMessage(msg, 50, 0, false);
		}
	}
	
	@JavascriptInterface
	public void setMute(final String value){
		handler.post(new Runnable() {
			public void run() {
				// Only the exact lower-case string "true" turns mute on; "TRUE", "1" or null all
				// turn it off.
				mAlivcLivePusher.setMute("true".equals(value));
			}
		});
	}

	@JavascriptInterface
	public void setAudioDenoise(final String value){
		handler.post(new Runnable() {
			public void run() {
				// Same rule as setMute: only "true" enables denoise.
				mAlivcLivePusher.setAudioDenoise("true".equals(value));
			}
		});
	}
	
	
	@JavascriptInterface
	public void setBGMEarsBack(final String value){
		handler.post(new Runnable() {
			public void run() {
				// Same rule as setMute: only "true" enables ear-back.
				mAlivcLivePusher.setBGMEarsBack("true".equals(value));
			}
		});
	}
	
	@JavascriptInterface
	public void playBGM(final String filePath){
		Log.d(tag,"playBGM " + filePath);
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.e(tag, "startBGMAsync " + filePath +" " + Thread.currentThread().getName());
				// filePath is passed through as given; progress and completion come back through
				// the BGM listener's onProgress and onCompleted.
				mAlivcLivePusher.startBGMAsync(filePath);
			}
		});
	}
	
	@JavascriptInterface
	public String getLocalMusic(){
		// Runs synchronously on the bridge thread and returns the list as JSON text, which the
		// page must parse itself.
		JSONArray list = Utility.getMusicData(context);
		Log.d(tag,"getLocalMusic " +(list.length()));
		Log.d(tag,list.toString());
		return list.toString();
	}
	
	@JavascriptInterface
	public void test(){
			
	}
	
	@JavascriptInterface
	public void setFaceFilterOn(final String value){
		Log.d(tag,"setFaceFilterOn "  + value);
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(tag,"setFaceFilterOn " + Thread.currentThread().getName());
				// Only the beauty on/off switch changes here; the levels stay as last set by
				// setFaceFilter or as zeroed in onPreviewStarted.
				mAlivcLivePusher.setBeautyOn("true".equals(value));
			}
		});
		
	}

	@JavascriptInterface
	public void setFaceFilter(final String type,final String value){
		Log.d(tag,"setFaceFilter " + type + " " + value);
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(tag,"setFaceFilter "  +  type +" " + value);
				// Type names are compared without regard to case and value must parse as an int;
				// for example ("bigeye", "30") calls setBeautyBigEye(30), and an unknown type
				// changes nothing.
				if ("BigEye".equalsIgnoreCase(type)) 
					mAlivcLivePusher.setBeautyBigEye(Integer.parseInt(value));
				else if ("Brightness".equalsIgnoreCase(type)) 
					mAlivcLivePusher.setBeautyBrightness(Integer.parseInt(value));
				else if ("Buffing".equalsIgnoreCase(type)) 
					mAlivcLivePusher.setBeautyBuffing(Integer.parseInt(value));
				else if ("CheekPink".equalsIgnoreCase(type)) 
					mAlivcLivePusher.setBeautyCheekPink(Integer.parseInt(value));
				else if ("Ruddy".equalsIgnoreCase(type)) 
					mAlivcLivePusher.setBeautyRuddy(Integer.parseInt(value));
				else if ("ShortenFace".equalsIgnoreCase(type)) 
					mAlivcLivePusher.setBeautyShortenFace(Integer.parseInt(value));
				else if ("SlimFace".equalsIgnoreCase(type)) 
					mAlivcLivePusher.setBeautySlimFace(Integer.parseInt(value));
				else if ("White".equalsIgnoreCase(type)) 
					mAlivcLivePusher.setBeautyWhite(Integer.parseInt(value));
					
			}
		});
		
	}

	@JavascriptInterface
	public void switchCameraJS(){
		Log.d(tag,"switchCameraJS " + Thread.currentThread().getName());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(tag,"switchCamera " + Thread.currentThread().getName());
				// Posted like the other bridge calls so the camera switch runs on the main thread.
				mAlivcLivePusher.switchCamera();
			}
		});
	}
		
	private void initPush() {
		
		Log.d(tag, " initPush ");
		mAlivcLivePushConfig = new AlivcLivePushConfig();
		mAlivcLivePushConfig.setResolution(AlivcResolutionEnum.RESOLUTION_540P);
		mAlivcLivePushConfig.setPreviewDisplayMode(AlivcPreviewDisplayMode.ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL);
		mAlivcLivePusher = new AlivcLivePusher();
		try {
			// IllegalArgumentException and IllegalStateException from init are caught and printed,
			// and the hook setup below runs either way.
			mAlivcLivePusher.init(context, mAlivcLivePushConfig);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		}
		
		// The pusher drives this hook: create builds the face detector, process hands each frame
		// to it, destroy releases it. Until create has run, process returns 0.
		mAlivcLivePusher.setCustomDetect(new AlivcLivePushCustomDetect() {

			@Override
			public void customDetectCreate() {
				taoFaceFilter = new TaoFaceFilter(getApplicationContext());
				taoFaceFilter.customDetectCreate();
			}

			@Override
			public long customDetectProcess(long data, int width, int height,
					int rotation, int format, long extra) {
				if (taoFaceFilter != null) {
					return	taoFaceFilter.customDetectProcess(data, width, height, rotation, format, extra);
				}
				return 0;
			}

			@Override
			public void customDetectDestroy() {
				if (taoFaceFilter != null) {
					taoFaceFilter.customDetectDestroy();
				}
			}
		});
		
		
		// Without a beauty filter, process returns the input texture unchanged, so frames pass
		// through. destroy nulls the field, so later frames also pass through.
		mAlivcLivePusher.setCustomFilter(new AlivcLivePushCustomFilter() {
			
			@Override
			public void customFilterUpdateParam(float fSkinSmooth, float fWhiten, float fWholeFacePink,
					float fThinFaceHorizontal, float fCheekPink, float fShortenFaceVertical, float fBigEye) {
				if (taoBeautyFilter != null) {
					taoBeautyFilter.customFilterUpdateParam(fSkinSmooth, fWhiten, fWholeFacePink, fThinFaceHorizontal, fCheekPink, fShortenFaceVertical, fBigEye);
				}
			}
			
			@Override
			public void customFilterSwitch(boolean on) {
				if (taoBeautyFilter != null) {
					taoBeautyFilter.customFilterSwitch(on);
				}
			}
			
			@Override
			public void customFilterDestroy() {
				if (taoBeautyFilter != null) {
					taoBeautyFilter.customFilterDestroy();
				}
				taoBeautyFilter = null;
			}
			
			@Override
			public void customFilterCreate() {
				taoBeautyFilter  = new TaoBeautyFilter();
				taoBeautyFilter.customFilterCreate();
			}
			
			@Override
			public int customFilterProcess(int inputTexture, int textureWidth, int textureHeight,
					long extra) {
				if (taoBeautyFilter != null) {
					return taoBeautyFilter.customFilterProcess(inputTexture, textureWidth, textureHeight, extra);
				}
				return inputTexture;
			}
		});
		
	}
	
	/**
	 * Null before customFilterCreate runs and again after customFilterDestroy.
	 */
	TaoBeautyFilter taoBeautyFilter;
	/**
	 * Null until customDetectCreate runs.
	 */
	TaoFaceFilter taoFaceFilter;
	
	private void initPushListener() {
		// Push state callbacks drive both the page and the heartbeat: started and resumed start
		// the live timer, while paused and stopped cancel it and call resetInLive.
		mAlivcLivePusher.setLivePushInfoListener(new AlivcLivePushInfoListener() {
			
			@Override
			public void onPushStarted(AlivcLivePusher pusher) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The timer starts in the same main-thread runnable that notifies the
						// page.
						webView.loadUrl("javascript:onPushStarted()");
						startLiveTimer();
					}
				});
				Log.e(tag, "onPushStarted");				
			}
			
			@Override
			public void onPushResumed(AlivcLivePusher pusher) {
				Log.e(tag, "onPushResumed");				
				startLiveTimer();
				handler.post(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:onPushResumed()");
					}
				});
			}
			
			@Override
			public void onPushRestarted(AlivcLivePusher pusher) {
				Log.e(tag, "onPushRestarted");			
				handler.post(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:onPushRestarted()");
					}
				});
			}
			
			@Override
			public void onPushPauesed(AlivcLivePusher pusher) {
				Log.e(tag, "onPushPauesed");		
				// The timer is cancelled directly on the callback thread, before the reset request
				// and the page call are posted.
				stopLiveTimer();
				handler.post(new Runnable() {
					@Override
					public void run() {
						resetInLive();
						webView.loadUrl("javascript:onPushPauesed()");
					}
				});
		
			}
			
			@Override
			public void onPushStoped(AlivcLivePusher pusher) {
				Log.e(tag, "onPushStoped");		
				handler.post(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:onPushStoped()");
						stopLiveTimer();
						resetInLive();
					}
				});
		
			}
			
			@Override
			public void onPreviewStoped(AlivcLivePusher pusher) {
				Log.e(tag, "onPreviewStoped");				
			}
			
			@Override
			public void onPreviewStarted(AlivcLivePusher pusher) {
				Log.e(tag, "onPreviewStarted");				
				// Every preview start turns beauty off and zeroes all eight levels, so the page
				// must send any values it wants again after the preview restarts.
				mAlivcLivePusher.setBeautyOn(false);
				mAlivcLivePusher.setBeautyBigEye(0);
				mAlivcLivePusher.setBeautyBrightness(0);
				mAlivcLivePusher.setBeautyBuffing(0);
				mAlivcLivePusher.setBeautyCheekPink(0);
				mAlivcLivePusher.setBeautyRuddy(0);
				mAlivcLivePusher.setBeautyShortenFace(0);
				mAlivcLivePusher.setBeautySlimFace(0);
				mAlivcLivePusher.setBeautyWhite(0);
			}
			
			@Override
			public void onFirstFramePreviewed(AlivcLivePusher pusher) {
				Log.e(tag, "onFirstFramePreviewed");				
			}
			
			@Override
			public void onFirstAVFramePushed(AlivcLivePusher pusher) {
				Log.e(tag, "onFirstAVFramePushed");				
			}
			
			@Override
			public void onDropFrame(AlivcLivePusher pusher, int before, int after) {
				Log.e(tag, "onDropFrame");				
			}
			
			@Override
			public void onAdjustFps(AlivcLivePusher pusher, int before, int after) {
				Log.e(tag, "onAdjustFps");				
			}
			
			@Override
			public void onAdjustBitRate(AlivcLivePusher pusher, int before, int after) {
				Log.e(tag, "onAdjustBitRate");				
			}
		});
		
		
		// Errors are only logged; the page is not told about them.
		mAlivcLivePusher.setLivePushErrorListener(new AlivcLivePushErrorListener() {
			
			@Override
			public void onSystemError(AlivcLivePusher pusher, AlivcLivePushError error) {
				Log.e(tag, "onSystemError");				
			}
			
			@Override
			public void onSDKError(AlivcLivePusher pusher, AlivcLivePushError error) {
				Log.e(tag, "onSDKError");				
			}
		});
		
		// Network events are only logged and never reach the page.
		mAlivcLivePusher.setLivePushNetworkListener(new AlivcLivePushNetworkListener() {
			
			@Override
			public void onSendMessage(AlivcLivePusher pusher) {
				Log.e(tag, "onSendMessage");				
			}
			
			@Override
			public String onPushURLAuthenticationOverdue(AlivcLivePusher pusher) {
				Log.e(tag, "onPushURLAuthenticationOverdue");				
				return null;
			}
			
			@Override
			public void onPacketsLost(AlivcLivePusher pusher) {
				Log.e(tag, "onPacketsLost");				
			}
			
			@Override
			public void onNetworkRecovery(AlivcLivePusher pusher) {
				Log.e(tag, "onNetworkRecovery");				
			}
			
			@Override
			public void onNetworkPoor(AlivcLivePusher pusher) {
				Log.e(tag, "onNetworkPoor");				
			}
			
			@Override
			public void onConnectionLost(AlivcLivePusher pusher) {
				Log.e(tag, "onConnectionLost");				
			}
			
			@Override
			public void onConnectFail(AlivcLivePusher pusher) {
				Log.e(tag, "onConnectFail");				
			}
			
			@Override
			public void onSendDataTimeout(AlivcLivePusher pusher) {
				Log.e(tag, "onSendDataTimeout");				
			}
			
			@Override
			public void onReconnectSucceed(AlivcLivePusher pusher) {
				Log.e(tag, "onReconnectSucceed");				
			}
			
			@Override
			public void onReconnectStart(AlivcLivePusher pusher) {
				Log.e(tag, "onReconnectStart");				
			}
			
			@Override
			public void onReconnectFail(AlivcLivePusher pusher) {
				Log.e(tag, "onReconnectFail");				
			}
		});
		
		// Only progress and completion reach the page; the other BGM events are just logged.
		mAlivcLivePusher.setLivePushBGMListener(new AlivcLivePushBGMListener() {
			// This field shadows the activity's tag inside the listener, so BGM log lines use this
			// tag.
			String tag = "LivePush  ";
			
			@Override
			public void onStoped() {
				Log.e(tag, "onStoped");		
			}
			
			@Override
			public void onStarted() {
				Log.e(tag, "onStarted");				
			}
			
			@Override
			public void onResumed() {
				Log.e(tag, "onResumed");				
			}
			
			@Override
			public void onPaused() {
				Log.e(tag, "onPaused");				
			}
			
			@Override
			public void onOpenFailed() {
				Log.e(tag, "onOpenFailed");				
			}
			
			@Override
			public void onDownloadTimeout() {
				Log.e(tag, "onDownloadTimeout");				
			}
			
			// 定义一个时间锁，进度间隔超过1000才回调一次
			Long lastProgressTime = 0L;
			@Override
			public void onProgress(final long progress, final long duration) {
				// The BGM progress callback fires often; this gate forwards at most one update per
				// 1000 units of progress to the page, e.g. progress 2500 after 1400 posts and
				// moves the gate to 2500. A progress below the gate (a restarted or new track)
				// posts and moves the gate back.
				if (progress > lastProgressTime + 1000L || progress < lastProgressTime) {
					lastProgressTime = progress;
					Log.d(tag, "onProgress");
					handler.post(new Runnable() {
						@Override
						public void run() {
							// %d writes the two longs as bare numbers, so onBGMProgress receives
							// numeric arguments rather than strings.
							webView.loadUrl(String.format("javascript:onBGMProgress(%d,%d)", progress,duration));
						}
					});
				}
			}
			
			@Override
			public void onCompleted() {
				Log.d(tag, "onCompleted");	
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Lets the page reset its player controls when a track ends.
						webView.loadUrl("javascript:onBGMCompleted()");
					}
				});
			}
		});
		

	}

	/**
	 * Any running timer is cancelled first, so repeated start and resume callbacks never leave two
	 * heartbeats. Timer.schedule(task, 1000, 30000) ticks first after one second and then every 30
	 * seconds, and each tick only posts setInLive to the main thread.
	 */
	private void startLiveTimer(){
		if (liveTimer != null) {
			liveTimer.cancel();
			liveTimer = null;
		}
		
		liveTimer = new Timer();
		liveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setInLive();
					}
				});
			}
		}, 1000, 30000);
	}

	/**
	 * Does nothing when no timer exists, so pause, stop and onDestroy may all call it in any
	 * order.
	 */
	private void stopLiveTimer(){
		if (liveTimer != null) {
			liveTimer.cancel();
			liveTimer = null;
		}
	}
	
	/**
	 * Posts the stored userId to Constants.webContext + "live/setInLive" with a new client on each
	 * call. The outcome is only logged; the next timer tick simply sends again.
	 */
	private void setInLive(){
		Log.d(tag, " setInLive ");
		RequestParams params = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		String path = new String(Constants.webContext + "live/setInLive");

		params.put("userId", storageGet("userId"));
		client.post(path, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int httpStatus, Header[] headers, byte[] responseBody,
					Throwable error) {
				Log.d(tag, " setInLive onFailure ");
			}
			@Override
			public void onSuccess(int httpStatus, Header[] headers, byte[] responseBody) {
				Log.d(tag, " setInLive onSuccess ");
			}
		});
		
	}

	/**
	 * Mirror of setInLive against live/resetInLive, sent once per pause, stop or surface loss; a
	 * failure is only logged.
	 */
	private void resetInLive(){
		Log.d(tag, " resetInLive ");
		RequestParams params = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		String path = new String(Constants.webContext + "live/resetInLive");

		params.put("userId", storageGet("userId"));
		client.post(path, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int httpStatus, Header[] headers, byte[] responseBody,
					Throwable error) {
				Log.d(tag, " resetInLive onFailure ");
			}
			@Override
			public void onSuccess(int httpStatus, Header[] headers, byte[] responseBody) {
				Log.d(tag, " resetInLive onSuccess");
			}
		});
		
	}
	
	String pushUrl = null;
	/**
	 * The whole response body, decoded as UTF-8, is taken as the push URL, cached in pushUrl, and
	 * pushed at once. On failure pushUrl keeps its old value, so the next startPushJs asks the
	 * server again.
	 */
	private void getPushUrlAndPush(){
		Log.d(tag, "getPushUrlAndPush ");
		RequestParams params = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		String path = new String(Constants.webContext + "common/pushURL");

		params.put("userId", storageGet("userId"));
		client.post(path, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int httpStatus, Header[] headers, byte[] responseBody,
					Throwable error) {
				Log.e(tag, " getPushUrl onFailure ");
			}
			@Override
			public void onSuccess(int httpStatus, Header[] headers, byte[] responseBody) {
				try{
					pushUrl = new String(responseBody, "utf-8");
					Log.e(tag, " getPushUrl  " + pushUrl);
					mAlivcLivePusher.startPush(pushUrl);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
	}
	
	@JavascriptInterface
	public void finishJS(){
		// Routed through finishHD so that finish runs on the main thread rather than the bridge
		// thread.
		finishHD.sendEmptyMessage(0);
	}
	
	Handler finishHD = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			AliLivePushActivity.this.context.finish();
		};
	};

	@JavascriptInterface
	public void startPushJs(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// While already pushing, this only shows a toast. Otherwise it reuses the cached
				// URL, and only when that URL is blank does it fetch one, with the push then
				// starting when the response arrives.
				if (!mAlivcLivePusher.isPushing()) {
					if (Utility.isNotBlank(pushUrl)) {
						mAlivcLivePusher.startPush(pushUrl);
					}else{
						getPushUrlAndPush();
					}
				}else
					nativeToast("直播已开始");
			}
		});
	}
	

	@JavascriptInterface
	public void stopPushJs(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Stopping leads to onPushStoped, which cancels the heartbeat and resets the live
				// flag; with no push running, only a toast is shown.
				if (mAlivcLivePusher.isPushing()) {
					mAlivcLivePusher.stopPush();
				}else
					nativeToast("还没开始呢");
			}
		});
		
	}
	
	@JavascriptInterface
	public void pausePushJs(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Pausing leads to onPushPauesed, which cancels the heartbeat and resets the live
				// flag.
				if (mAlivcLivePusher.isPushing()) {
					mAlivcLivePusher.pause();
				}else
					nativeToast("还没开始呢");
			}
		});
		
	}
	
	@JavascriptInterface
	public void resumePushJs(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				mAlivcLivePusher.resume();
			}
		});
		
	}

	@JavascriptInterface
	public String storageGet(String key){
        String value = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getString(key, "");
        return value;
    }
	
	@JavascriptInterface
    public void storageSet(String key,String val){
        SharedPreferences.Editor editor = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putString(key, val);
        // commit writes synchronously and returns only after the value is stored, so a following
        // storageGet sees it.
        editor.commit();
    }

	@JavascriptInterface
    public void playSoundEffectJS(){
		// Routed through playSoundEffectHD so the click plays from the main thread.
		playSoundEffectHD.sendEmptyMessage(0);
    }
	
	Handler playSoundEffectHD = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			playSoundEffect();
		};
	};
	AudioManager audioManager = null;
	private void playSoundEffect(){
		// The AudioManager is fetched once, on first use, and reused afterwards.
		if (audioManager == null) {
	        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		}
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }
	
	
	@JavascriptInterface
    public void nativeToast(String content) {
        Message msg = Message.obtain();
        msg.obj = content;
        toastHD.sendMessage(msg);
    }

    private Handler toastHD = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            String content = (String) msg.obj;
            // Shown with the long duration; msg.obj must be the String put there by nativeToast.
            Toast.makeText(context, content, Toast.LENGTH_LONG).show();
        }
    };
	
}
