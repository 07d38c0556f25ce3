/*
 * Shows an incoming-call screen for an audio or video call. onCreate reads selfId, otherId and
 * callType from the launching Intent, sets a layout, and overlays a transparent WebView that loads
 * a local invite page and exposes this activity to its scripts as "activity". For video calls, a
 * WebRTC camera preview is drawn behind the page in a GLSurfaceView. The page's accept and refuse
 * buttons call onAccept and onRefuse, and callCancel is called from outside; each posts to a
 * Handler that stops the ringing, opens the next screen and finishes. The static context and
 * isVisible fields let other code reach the current instance and tell whether it is in the
 * foreground.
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
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import com.zallaren.dnicall.service.PlaySoundService;

import cz.msebera.android.httpclient.Header;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class CallInviteActivity extends Activity {
	
	/**
	 * 当前Activity
	 */
    public static CallInviteActivity context;
    
    /**
     * 调试标记
     */
    private static final String tag = "Dni CallInvite";
    
    /**
     * 当前Activity是否前台可见
     */
    public static boolean isVisible = false;
    
    /**
     * webView控件
     */
    private ProgressWebView webView = null;
    
    /**
     * 当前的id
     */
    private String selfId;
    
    /**
     * 对方的id
     */
    public String otherId;
    
    /**
     * 通话类型
     * 语音(audio)或者视频(video)
     */
    private String callType;
    
    /**
     * Created only by playSound; stopSound stops, releases and nulls it, so further stopSound
     * calls leave it alone.
     */
    private MediaPlayer mediaPlayer;
    
    /**
     * Built in startVideoView only for video calls and left null for audio, which is why
     * releaseVideoView checks each one before disposing it.
     */
    private PeerConnectionFactory factory = null;
    private VideoSource videoSource = null;
    private VideoRenderer localRenderer = null;
    private VideoTrack localVideoTrack = null;
    
    /***
     * 本地视频画面可显示控件
     */
    private GLSurfaceView localVideoView = null;
    
    /**
     * The WebView calls onAccept on its own background thread; posting here moves the screen
     * switch onto the thread that created the activity.
     */
    private Handler acceptHD = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		stopSound();
    		if("audio".equals(callType)){
    			Intent inCall = new Intent(context,AudioAnswerActivity.class);
    			// Both ids get an "rtc" prefix before going to the answer screen; for example,
    			// selfId "42" becomes "rtc42".
    			inCall.putExtra("selfId", "rtc" + selfId);
    			inCall.putExtra("otherId", "rtc" + otherId);
    			inCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			context.startActivity(inCall);
    		}else if("video".equals(callType)){
    			Intent inCall = new Intent(context,VideoAnswerActivity.class);
    			inCall.putExtra("selfId", "rtc" + selfId);
    			inCall.putExtra("otherId", "rtc" + otherId);
    			inCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			// Disposes the preview's track, source and factory before the video answer screen
    			// is started.
    			releaseVideoView();
    			context.startActivity(inCall);
    		}
    		// selfId must parse as a decimal integer; "42" posts id 42.
    		addAcceptTotal(Integer.valueOf(selfId));
    		// The activity finishes whatever callType is, even when neither branch matched.
    		context.finish();
    	};
    };
    
    /**
     * Triggered by callCancel; opens the call-over screen with a "the other side cancelled" reason
     * and a call time of 00:00.
     */
    private Handler cancelHD = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		stopSound();
    		Intent inCall = new Intent(context,CallOverActivity.class);
    		inCall.putExtra("reason", "对方已取消");
			inCall.putExtra("calltime", "00:00");
			context.startActivity(inCall);
			context.finish();
    	};
    };
    
    /**
     * Sends the caller a refusal over the WebSocket, choosing the message kind from callType, then
     * shows the call-over screen with a call time of 00:00.
     */
    private Handler refuseHD = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		if("audio".equals(callType)){
				AnWebSocketClient.sendMessage("voiceRefuse", otherId);
			} else if ("video".equals(callType)) {
				AnWebSocketClient.sendMessage("videoRefuse", otherId);
			}
    		stopSound();
    		Intent inCall = new Intent(context,CallOverActivity.class);
    		inCall.putExtra("reason", "已拒绝邀请");
			inCall.putExtra("calltime", "00:00");
			context.startActivity(inCall);
			context.finish();
    	};
    };
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate ");
		
		// The extras arrive without a prefix; acceptHD adds "rtc" only when it passes them on.
		selfId = getIntent().getStringExtra("selfId");
		otherId = getIntent().getStringExtra("otherId");
		callType = getIntent().getStringExtra("callType");
		
		// Must be set before setLayoutFullScreen, which reads the window through context.
		context = this;
		
		// 设置全屏
		setLayoutFullScreen();
		
		// Only "audio" and "video" get a layout here and an invite page below.
		if("audio".equals(callType)){
			setContentView(R.layout.activity_web);
		} else if ("video".equals(callType)) {
			setContentView(R.layout.activity_web_for_video);
			// Runs after setContentView because createVideoView looks up relativeLayout_web in
			// that layout.
			startVideoView();
		}
		
		// Lets the invite appear over the lock screen and keeps the display on while it rings.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// 取得页面主layout
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.relativeLayout_web);
		// 创建web_view
		webView = new ProgressWebView(this);
		// 将webView绑定到js类
		webView.addJavascriptInterface(this, "activity");
		// 设置背景色透明
		webView.setBackgroundColor(Color.TRANSPARENT);
		// 添加webView的布局属性至页面布局
		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Added after the GLSurfaceView, which createVideoView inserted at index 0, so the page
		// sits on top of the preview.
		mainLayout.addView(webView, webViewParams);
		// 取得地址
		if("audio".equals(callType)){
			// otherId is appended as the userId query parameter exactly as received.
			webView.loadUrl("file:///android_asset/web/html/voiceInvite.html?userId=" + otherId);
		}else if("video".equals(callType)){
			webView.loadUrl("file:///android_asset/web/html/videoInvite.html?userId=" + otherId);
		}
	}
    
    public void setLayoutFullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Uses the static context, which onCreate assigns before calling here.
        Window window = context.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
    
    /**
     * Removes the renderer before disposing the track, then disposes the source, then the factory,
     * so each object goes before the one that created it. Every field is nulled, so a second call,
     * such as the one from onDestroy after acceptHD, does nothing.
     */
    private void releaseVideoView(){
    	if(localVideoTrack != null){
    		localVideoTrack.removeRenderer(localRenderer);
    		localVideoTrack.dispose();
			localVideoTrack = null;
    	}
		
		if(videoSource != null){
			videoSource.dispose();
			videoSource = null;
		}
		if(factory != null){
			factory.dispose();
			factory = null;
		}
    }
    
    private void startVideoView(){
		// The global initialisation must come before the factory is constructed.
		PeerConnectionFactory.initializeAndroidGlobals(this, true, true, true);
		factory = new PeerConnectionFactory();
		VideoCapturer videoCapturer = getVideoCapturer();
		MediaConstraints videoConstraints = new MediaConstraints();
		videoSource = factory.createVideoSource(videoCapturer, videoConstraints);
		String VIDEO_TRACK_ID = "abc";
		localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
		
		localVideoView = createVideoView();
		
		// Binds VideoRendererGui to this surface; the callback that runs when it is ready does
		// nothing.
		VideoRendererGui.setView(localVideoView, new Runnable() {
            @Override
            public void run() {
            }
		});
		
		//创建一个render
        //该render用于显示本地视频画面
		try {
            // Position and size are percentages of the surface, so 0, 0, 100, 100 fills it; false
            // turns off mirroring.
            localRenderer = VideoRendererGui.createGui(0, 0, 100, 100,
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
			localVideoTrack.addRenderer(localRenderer);
        } catch (Exception e) {
        	// A failure here is only logged; the track then has no renderer and localRenderer
        	// stays null.
        	Log.e(tag, e.toString());
        	e.printStackTrace();
        }
	}
    
    /**
     * Builds device names from every facing, index and orientation combination, trying front
     * before back, and returns the first name that opens. The first name tried is "Camera 0,
     * Facing front, Orientation 0". If none of the 16 names opens, the exception propagates out
     * through startVideoView and onCreate.
     */
    private VideoCapturer getVideoCapturer() {
        String[] cameraFacing = { "front", "back" };
        int[] cameraIndex = { 0, 1 };
        int[] cameraOrientation = { 0, 90, 180, 270 };
        for (String facing : cameraFacing) {
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " + facing +
                        ", Orientation " + orientation;
                    VideoCapturer capturer = VideoCapturer.create(name);
                    if (capturer != null) {
                        Log.d(tag, "Using camera: " + name);
                        return capturer;
                    }
                }
            }
        }
        throw new RuntimeException("Failed to open capturer");
    }
    
    private GLSurfaceView createVideoView() {
        GLSurfaceView videoView = new GLSurfaceView(this);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.relativeLayout_web);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // 设置localVideo和全屏一样大
        params.topMargin = 0;
        params.leftMargin = 0;
        // Not a media overlay, so it stays beneath the WebView; index 0 makes it the first child
        // of mainLayout.
        videoView.setZOrderMediaOverlay(false);
        mainLayout.addView(videoView, 0, params);
        return videoView;
    }

	/**
	 * 接听按钮，JavaScript回调
	 */
	@JavascriptInterface
	public void onAccept(){
		// Cleared on the WebView's calling thread, before either Handler runs.
		AnWebSocketClient.isInInvite = false;
		vibrateHandler.sendEmptyMessage(0);
		acceptHD.sendEmptyMessage(0);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only BACK is consumed, with a toast asking the user to answer or refuse; any other key
		// is reported as unhandled.
		boolean flag = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Toast.makeText(this, "请选择接听或者拒绝..", Toast.LENGTH_LONG).show();
			flag = true;
		}
		return flag;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy ");
		// 释放webView
		if (webView != null) {
			// Runs the page's setInValid script just before the WebView is destroyed.
			String calljs="javascript:setInValid()";
			webView.loadUrl(calljs);
			webView.destroy();
			webView = null;
		}
		releaseVideoView();
		isVisible = false;
		// Re-enables the keyguard lock held in AnWebSocketClient, if there is one, and drops the
		// reference.
		if (AnWebSocketClient.keyguardLock != null) {
			AnWebSocketClient.keyguardLock.reenableKeyguard();
			AnWebSocketClient.keyguardLock = null;
		}
	}
	
	/**
	 * Posts the user id to the accept-count endpoint without waiting; both callbacks are empty, so
	 * success and failure are ignored.
	 */
	private void addAcceptTotal(Integer userId) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = new String(Constants.webContext + "user/addAccpetTotal");
		RequestParams params = new RequestParams();
		params.put("id", userId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
		});
	}
	
	/**
	 * Not exposed to JavaScript; unlike onRefuse, it sends no refusal message and does not check
	 * isVisible.
	 */
	public void callCancel() {
		AnWebSocketClient.isInCall = false;
		AnWebSocketClient.isInInvite = false;
		cancelHD.sendEmptyMessage(0);
		vibrateHandler.sendEmptyMessage(0);
	}
	
	/**
	 * 拒绝按钮，JavaScript回调
	 */
	@JavascriptInterface
	public void onRefuse(){
		// The flags are cleared even when the screen is hidden, but the vibration and the refusal
		// happen only while isVisible is true.
		AnWebSocketClient.isInCall = false;
		AnWebSocketClient.isInInvite = false;
		if(isVisible){
			vibrateHandler.sendEmptyMessage(0);
			refuseHD.sendEmptyMessage(0);
		}
	}
	
	/**
	 * When request is true, the call-request tone is chosen; otherwise the other asset is used.
	 * Either plays looped on the ring stream, and any failure is only logged.
	 */
	private void playSound(boolean request){
  	  try{
  		  Log.e(tag, "playSound");
	  	  mediaPlayer = new MediaPlayer();
	  	  AssetManager assetManager = getAssets();
	  	  AssetFileDescriptor afd = null;
	  	  if(request){
		  	  afd = assetManager.openFd("audio/callrequest.aac");
	  	  }else{
		  	  afd = assetManager.openFd("audio/rBBGdFQrsy2APGw8AAC0sUeah7g217.mp3");
	  	  }
	  	  // Offset and length are needed because an asset descriptor can point into the middle of
	  	  // the packaged file.
	  	  mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
	  	  mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
	  	  mediaPlayer.prepare();
	  	  mediaPlayer.setLooping(true);
	  	  mediaPlayer.start();
	  	  Log.e(tag, "mediaPlayer.start");
  	  } catch (Exception e) {
  		  Log.e(tag, e.toString());
  		  e.printStackTrace();
  	  }
	 }
	
	/**
	 * Also asks PlaySoundService to stop its own sound, even when mediaPlayer is null.
	 */
	private void stopSound(){
   	  if(mediaPlayer != null){
   		  if(mediaPlayer.isPlaying()){
   			  mediaPlayer.stop();
   		  }
   		  mediaPlayer.release();
   		  mediaPlayer = null;
   	  }
   	  
   	  Intent intent = new Intent(MyApplication.getContext(),PlaySoundService.class);
	  intent.putExtra("action", "stopSound");
	  MyApplication.getContext().startService(intent);
	}
	
	/**
	 * 振动器
	 */
	private Vibrator vibrator = null;
	
	/**
	 * 使手机振动，Handler
	 */
	public Handler vibrateHandler=new Handler()
	{
		// Gives a 20 ms pulse as button feedback; the Vibrator is looked up on first use and then
		// reused.
		public void handleMessage(Message msg) {
			if(vibrator == null){
				vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			}
			vibrator.vibrate(20);   //震动20毫秒
		}
	};
	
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
	 * 获取本地存储，JavaScript回调
	 * @param key 存储的key
	 * @return 具体的值
	 */
	@JavascriptInterface
	public String storageGet(String key){
		SharedPreferences sp = MyApplication.getInstance()
				.getSharedPreferences("data",
						Context.MODE_PRIVATE);
		// Reads from the app-wide "data" preferences, returning an empty string for a missing key.
		String value = sp.getString(key, "");
		return value;
	}

	/**
	 * 设置本地存储，JavaScript回调
	 * @param key 存储的key
	 * @param val 具体的值
	 */
	@JavascriptInterface
	public void storageSet(String key, String val){
		SharedPreferences sp = MyApplication.getInstance()
				.getSharedPreferences("data",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, val);
		// commit writes synchronously, so the value is stored before the script call returns.
		editor.commit();
	}
	
}
