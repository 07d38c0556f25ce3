/*
 * Shows the outgoing call screen while waiting for the other side to answer an audio or video
 * call. onCreate reads the ids, call type and price from the intent, adds a WebView page over an
 * optional local camera preview, reports the attempt to the server, starts a looping ringtone and
 * resends a request message through AnWebSocketClient every second. Peer replies and page actions
 * arrive through public methods that post to Handlers, so UI work runs on the main thread. Each
 * outcome stops the ring, opens either CallOverActivity with a reason or an offer activity, and
 * finishes; onDestroy releases whatever is still held.
 */
package com.zallaren.dnicall.rtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zallaren.dnicall.CallOverActivity;
import com.zallaren.dnicall.Constants;
import com.zallaren.dnicall.MyApplication;
import com.zallaren.dnicall.ProgressWebView;
import com.zallaren.dnicall.R;
import com.zallaren.dnicall.service.AnWebSocketClient;
import com.zallaren.dnicall.service.UdpMessage;
import com.zallaren.dnicall.util.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * @Description 发送请求时的（音频、视频）页面
 */
public class CallRequestActivity extends Activity {

	private static final String tag = "Dni CallRequest";

	private String selfId;		//自己的id
	public String otherId;		//对方的id
	/**
	 * Only "audio" and "video" are branched on anywhere in this class.
	 */
	private String callType;	//通话类型(audio:语音；video：视频)
	private String price;		//通话价格
	
	/**
	 * Hosts the HTML call page; the page calls back into this object under the JavaScript name
	 * "activity".
	 */
	private ProgressWebView webView;
	/**
	 * Non-null only while the request is still being resent; cleared once the peer confirms
	 * receipt or the activity is destroyed.
	 */
	private Timer sendRequestTimer = null;
	/**
	 * Drawn once per activity, so every resend of the request carries the same id.
	 */
	private Integer sendMessageId = null;
	/**
	 * True from onCreate or onResume until onPause; onCancel acts only while it is true.
	 */
	public static boolean isVisible = false;
	/**
	 * Static reference to the most recently created instance; the Handlers start the next screen
	 * and finish through it.
	 */
	public static CallRequestActivity context;
	
	//摄像头
	private PeerConnectionFactory peerConnectionFactory = null;
	/**
	 * These three are set only for video calls by startVideoView and set back to null by
	 * releaseVideoView.
	 */
	private VideoSource videoSource = null;
	private VideoRenderer localRenderer = null;
	private VideoTrack localVideoTrack = null;

	//视频预览View
	private GLSurfaceView localVideoView = null;
	
	/**
	 * Integer.valueOf on otherId and selfId throws NumberFormatException if either extra is
	 * missing or not numeric, so both must be integer strings.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		selfId = getIntent().getStringExtra("selfId");			//自己的id(具体到某个终端)
		otherId = getIntent().getStringExtra("otherId");		//对方的id(具体到某个终端)
		callType = getIntent().getStringExtra("callType");		//通话类型
		price = getIntent().getStringExtra("price");
		
		// Assigned before setLayoutFullScreen, which reads its window through this static field.
		context = this;  
		
		isVisible = true;
		this.setLayoutFullScreen();
		
		if ("audio".equals(callType)) {
			this.setContentView(R.layout.activity_web);
		} else if ("video".equals(callType)) {
			this.setContentView(R.layout.activity_web_for_video);
			// Must follow setContentView, because createVideoView looks up relativeLayout_web in
			// the video layout.
			startVideoView();
		}
		//锁屏时显示并解除锁屏，保持屏幕亮
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
		//增加一次通话
		addRequestTotal(Integer.valueOf(otherId), Integer.valueOf(selfId), callType);

		// The preview was inserted at child index 0, so the WebView added here draws above it, and
		// the transparent background lets the camera show through.
		final RelativeLayout mainLayout = (RelativeLayout) this.findViewById(R.id.relativeLayout_web);
		webView = new ProgressWebView(this);
		// 支持javascript
		webView.addJavascriptInterface(this, "activity");

		webView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mainLayout.addView(webView, params);

		if ("audio".equals(callType)) {
			// The peer's id reaches the page as the userId query parameter.
			webView.loadUrl("file:///android_asset/web/html/voiceRequest.html?userId=" + otherId);
		} else if ("video".equals(callType)) {
			webView.loadUrl("file:///android_asset/web/html/videoRequest.html?userId=" + otherId);
		}
		
		final Random rand = new Random();
		// Any int, negative included.
		sendMessageId = rand.nextInt();
				
		final UdpMessage umsg = new UdpMessage();
		if ("audio".equals(callType)) {
			umsg.setMessageType("requestVoice");
		} else if ("video".equals(callType)) {
			umsg.setMessageType("requestVideo");
		}
		umsg.setToId(Integer.valueOf(otherId));
		umsg.setMessageId(sendMessageId);
		umsg.messageSendCount = 0;
		sendRequestTimer = new Timer();
		// Delay 0 and period 1000 ms: the first send is immediate, then one per second on the
		// timer thread; an acknowledgement after 2.5 s means sends at 0, 1 and 2 s.
		sendRequestTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				AnWebSocketClient.sendMsg(umsg);
			}
		}, 0, 1000);
		
		// Loops until stopSound is called by one of the outcome Handlers or by onDestroy.
		playSound(true);
	}
	
	//设置成全屏
	public void setLayoutFullScreen() {
		// Lets the content extend behind the status bar, which is then made transparent.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		Window window = context.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
	}
	
	// 启动本地预览VideoView
	private void startVideoView() {

		// Global initialisation has to run before the factory below is constructed.
		PeerConnectionFactory.initializeAndroidGlobals(this, true, true, true);
		peerConnectionFactory = new PeerConnectionFactory();

		VideoCapturer capturer = Utility.getVideoCapturer();
		MediaConstraints videoConstraints = new MediaConstraints();
		videoSource = peerConnectionFactory.createVideoSource(capturer, videoConstraints);
		
		final String VIDEO_TRACK_ID = "abc";
		localVideoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
		
		// No-op callback handed to VideoRendererGui.setView.
		Runnable r = new Runnable() {
			@Override
			public void run() {
			}
		};
		
		this.localVideoView = this.createVideoView();
		
		VideoRendererGui.setView(this.localVideoView, r);
		try {
			// createGui takes x, y, width and height as percentages of the view, so 0, 0, 100, 100
			// covers it fully; aspect fill crops rather than letterboxes, and mirroring is off.
			this.localRenderer = VideoRendererGui.createGui(0, 0, 100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
			this.localVideoTrack.addRenderer(this.localRenderer);
		} catch (Exception e) {
			Log.e(tag, e.toString());
			e.printStackTrace();
		}
	}
	
	//收到对方已经收到请求的回复
	public void requestReceived() {
		// Posting moves the WebView call and the timer cancel onto the main thread, since WebView
		// must be used from the thread that created it.
		requestReceivedHD.sendEmptyMessage(0);
	}
	
	Handler requestReceivedHD = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			final String calljs = "javascript:requestReceived()";
			webView.loadUrl(calljs);
			if (sendRequestTimer != null) {
				sendRequestTimer.cancel();
				sendRequestTimer = null;
			}
		};
	};
	
	// 取消预览VideoView
	private void releaseVideoView() {
		// Every block checks for null and clears its field, so a second call, as happens for video
		// through acceptHD and then onDestroy, does nothing.
		if (localVideoTrack != null) {
			localVideoTrack.removeRenderer(localRenderer);
			localVideoTrack.dispose();
			localVideoTrack = null;
		}

		if (videoSource != null) {
			videoSource.dispose();
			videoSource = null;
		}
		// Disposed last, after the track and source it created.
		if (peerConnectionFactory != null) {
			peerConnectionFactory.dispose();
			peerConnectionFactory = null;
		}
	}

	// 创建本地预览VideoView
	private GLSurfaceView createVideoView() {
		GLSurfaceView videoView = new GLSurfaceView(this);

		RelativeLayout mainLayout = (RelativeLayout) this.findViewById(R.id.relativeLayout_web);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = 0;
		layoutParams.leftMargin = 0;
		videoView.setZOrderMediaOverlay(false);
		// Index 0 places the surface beneath every view added afterwards, the WebView included.
		mainLayout.addView(videoView, 0, layoutParams);
		return videoView;
	}

	public void userbusy() {
		userbusyHD.sendEmptyMessage(0);
	}

	private Handler userbusyHD = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			stopSound();
			// Same ending as the cancel and refuse Handlers: stop the ring, show CallOverActivity
			// with a reason and a "00:00" duration, finish.
			Intent intent=new Intent(CallRequestActivity.context,CallOverActivity.class);
			intent.putExtra("reason", "对方正忙");
			intent.putExtra("calltime", "00:00");
			CallRequestActivity.context.startActivity(intent);
			CallRequestActivity.context.finish();
		};
	};
	
	/**
	 * Called by the page on a WebView thread; isInCall is cleared even when the screen is hidden,
	 * but the cancel is sent only while visible.
	 */
	@JavascriptInterface
	public void onCancel() {
		AnWebSocketClient.isInCall = false;
		if (isVisible) {
			vibrateHandler.sendEmptyMessage(0);
			cancelHD.sendEmptyMessage(0);
		}
	}
	
	private Handler cancelHD = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if ("audio".equals(callType)) {
				// Tells the peer to stop ringing, using the message type that matches the call
				// type.
				AnWebSocketClient.sendMessage("voiceCancel", otherId);
			} else if ("video".equals(callType)) {
				AnWebSocketClient.sendMessage("videoCancel", otherId);
			}
			
			stopSound();
			Intent intent=new Intent(CallRequestActivity.context,CallOverActivity.class);
			intent.putExtra("reason", "取消通话");
			intent.putExtra("calltime", "00:00");
			CallRequestActivity.context.startActivity(intent);
			CallRequestActivity.context.finish();
		};
	};

	/**
	 * Back is consumed and only shows a toast, so the screen is left only through the page's
	 * cancel or a peer reply; other keys return false and get default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {//拦截返回键
			Toast.makeText(this, "正在邀请通话..", Toast.LENGTH_LONG).show();
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * Fire-and-forget POST: both callbacks are empty, so a failure is ignored and the call goes
	 * ahead regardless.
	 */
	private void addRequestTotal(Integer userId, Integer fromId, String callType) {
	    AsyncHttpClient client = new AsyncHttpClient(); 
	    String path = new String(Constants.webContext + "user/addRequestTotal"); 
	    RequestParams params = new RequestParams();
	    params.put("userId", userId);
	    params.put("fromId", fromId);
	    params.put("callType", callType);
	    client.post(path, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
			}
	    });
	}
	
	/**
	 * setInValid is sent to the page before the WebView is destroyed; the timer is cancelled here
	 * if no acknowledgement came, e.g. on a refusal before receipt.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		final String calljs = "javascript:setInValid()";
		webView.loadUrl(calljs);
        webView.destroy();
		
        this.releaseVideoView();
        stopSound();
        
		if (sendRequestTimer != null) {
			sendRequestTimer.cancel();
			sendRequestTimer = null;
		}
	}
	
	/**
	 * Clears isInCall on the caller's thread right away, before the Handler runs.
	 */
	public void callRefuse() {
		AnWebSocketClient.isInCall = false;
		refuseHD.sendEmptyMessage(0);
		vibrateHandler.sendEmptyMessage(0);
	}
	
	private Handler refuseHD = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			stopSound();
			Intent intent=new Intent(CallRequestActivity.context,CallOverActivity.class);
			intent.putExtra("reason", "对方已拒绝");
			intent.putExtra("calltime", "00:00");
			CallRequestActivity.context.startActivity(intent);
			CallRequestActivity.context.finish();
		};
	};
	
	/**
	 * Unlike callRefuse, leaves AnWebSocketClient.isInCall unchanged.
	 */
	public void callAccept() {
		vibrateHandler.sendEmptyMessage(0);
		acceptHD.sendEmptyMessage(0);
	}
	
	private Handler acceptHD = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			stopSound();
			
			if ("video".equals(callType)) {
				Intent intent=new Intent(CallRequestActivity.context,VideoOfferActivity.class);
				// Ids gain an "rtc" prefix, so selfId "12" becomes "rtc12".
				intent.putExtra("selfId", "rtc"+selfId);
				intent.putExtra("otherId", "rtc"+otherId);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("price", price);
				// Disposes the preview source and factory now instead of in onDestroy, which runs
				// only after finish, later than this start.
				releaseVideoView();
				CallRequestActivity.context.startActivity(intent);
			} else {
				Intent intent=new Intent(CallRequestActivity.context,AudioOfferActivity.class);
				intent.putExtra("selfId", "rtc"+selfId);
				intent.putExtra("otherId", "rtc"+otherId);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("price", price);
				CallRequestActivity.context.startActivity(intent);
			}
			
			CallRequestActivity.context.finish();
		};
	};
	
	/**
	 * Non-null only while a sound is loaded; stopSound sets it back to null.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Plays on the ring stream, so volume follows the ringer setting; any failure is logged and
	 * swallowed, leaving the call to go ahead silently.
	 */
	private void playSound(boolean request) {
		try {
			Log.e(tag,"playSound");
			mediaPlayer = new MediaPlayer();
			AssetManager am = this.getAssets();
			AssetFileDescriptor afd;
			if (request) {
				afd = am.openFd("audio/callrequest.aac");
			} else {
				afd = am.openFd("audio/rBBGdFQrsy2APGw8AAC0sUeah7g217.mp3");
			}
			mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			// The descriptor can be closed once setDataSource has returned.
			afd.close();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mediaPlayer.prepare();
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
			Log.e(tag,"mediaPlayer.start");
		} catch (Exception e) {
			Log.e(tag, e.toString());
			e.printStackTrace();
		}
	}
	
	// 震动
	private Vibrator vibrator=null;
	/**
	 * Gives a 20 ms buzz on the main thread; the Vibrator service is looked up on first use and
	 * reused.
	 */
	public Handler vibrateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (vibrator == null) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			}
			vibrator.vibrate(20);
		}
	};
	
	/**
	 * Stops only if playing, then always releases; with the field nulled, later calls from
	 * onDestroy do nothing.
	 */
	private void stopSound() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
	}
	
	/**
	 * @Description 获得
	 */
	@JavascriptInterface
	public String storageGet(String key) {
		// Reads from the app-wide "data" preferences that storageSet writes, returning an empty
		// string for an absent key.
		SharedPreferences preferences = MyApplication.getInstance()
				.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		String value = preferences.getString(key, "");
		return value;
	}
	
	/**
	 * @Description 保存
	 */
	@JavascriptInterface
	public void storageSet(String key, String val) {
		SharedPreferences preferences = MyApplication.getInstance()
				.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		// commit writes synchronously, so the calling page thread waits for the disk write.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, val);
		editor.commit();
	}
	
}
