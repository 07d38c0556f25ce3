/*
 * A video-call screen base activity that hosts a gift web page in a WebView and registers itself
 * as that page's JavaScript bridge under the name "activity". Bridge methods run on the WebView's
 * background thread, so each one that touches views posts to a Handler created with the activity
 * on the main thread. Payments go through the Alipay SDK (a worker thread, with the result routed
 * back through mHandler) or the WeChat SDK; on success the page's onPlaySuccess() is called. A
 * gift animation runs as a chain of listeners: the tip slides in, then the gift image crosses the
 * screen, then the tip slides out and the page is told setGiftAnimateOver().
 */
package com.zallaren.dnicall.rtc;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.zallaren.dnicall.MyApplication;
import com.zallaren.dnicall.ProgressWebView;
import com.zallaren.dnicall.R;
import com.zallaren.dnicall.service.AnWebSocketClient;
import com.zallaren.dnicall.service.UdpMessage;
import com.zallaren.dnicall.util.PayResult;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;

public class VideoBase extends AppCompatActivity {
	private static final String tag = "Dni VideoBase";
	
	/**
	 * Set in onCreate and cleared in onDestroy. The payment, WeChat and toast handlers read this
	 * static field rather than the enclosing instance.
	 */
	public static VideoBase context =null;
	/**
	 * Created lazily by the first WeChat payment and then kept static, so later activities reuse
	 * the same registered API object.
	 */
	public static IWXAPI api =null;
	
	public String selfId="";
	public String otherId="";
	
	public String selfUserId="";
	/**
	 * Passed to the gift page URL and parsed with Integer.valueOf when a gift is sent, so it must
	 * hold a decimal integer by then or the send throws NumberFormatException.
	 */
	public String otherUserId="";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		context=null;
	}
	
	private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";  
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";  
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";  
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";  
	public MediaConstraints getAudioConstraints() {  
		MediaConstraints audioConstraints = new MediaConstraints();  
		return audioConstraints;  
	}  
		
	/**
	 * Reached from mHandler after a payment succeeds. It does nothing until the gift page has been
	 * created by onGift.
	 */
	public void onPlaySuccess() {
		if (giftView!=null) {
			String call="javascript:onPlaySuccess()";
			giftView.loadUrl(call);
		}
	}
	
	ProgressWebView giftView=null;
	/**
	 * The page is a square as wide as the screen, pinned to the bottom: on a 1080x1920 display it
	 * is 1080x1080 with a top margin of 840. The bridge is registered before loadUrl so the page's
	 * scripts can reach it once they run.
	 */
	public void initGiftView() {
		giftView = new ProgressWebView(this);
		giftView.addJavascriptInterface(this, "activity");
		FrameLayout videoLayout = (FrameLayout) findViewById(R.id.video_layout);
	    DisplayMetrics dm = getResources().getDisplayMetrics();
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dm.widthPixels, dm.widthPixels);
	    layoutParams.topMargin=dm.heightPixels-dm.widthPixels;
	    layoutParams.leftMargin=0;
	    giftView.setBackgroundColor(Color.TRANSPARENT);
	    videoLayout.addView(giftView, layoutParams);
	    giftView.loadUrl("file:///android_asset/web/html/giftView.html?userId="+otherUserId);	    
	}
	/**
	 * Called by the page to close itself. The view is only hidden, not removed, so onGift can show
	 * it again without reloading.
	 */
	@JavascriptInterface
	public void hideGiftView() {
		hideGiftHD.sendEmptyMessage(0);
	}
	Handler hideGiftHD = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			giftView.setVisibility(View.GONE);
		}
	};
	
	AudioManager audioManager =null;
	/**
	 * The AudioManager is fetched on first use and cached for later clicks.
	 */
	private void playSoundEffect() {
		if (audioManager==null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}
	
	/**
	 * Handed from aliplay to the payment thread through this field instead of the message.
	 */
	private String orderInfo;
	Handler alipayHD = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Without an app that handles the Alipay URI scheme, no order is sent and only a toast
			// is shown.
			if (!checkAliPayInstalled(VideoBase.this)) {
				Toast.makeText(VideoBase.this, "没有安装支付宝，请选择其他支付方式", Toast.LENGTH_SHORT).show();
			}else{
				Runnable payRunnable = new Runnable() {

		            @Override
		            public void run() {
		                // payV2 blocks until the user finishes paying, so it runs on its own
		                // thread, and the result map goes back to mHandler so toasts and page
		                // calls happen on the main thread.
		                PayTask alipay = new PayTask(VideoBase.this);
		                Map<String,String> result = alipay.payV2(orderInfo,true);
		                Log.e("msp", result.toString());
		                Log.e("orderInfo", orderInfo);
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
	 * Tags the message carrying the Alipay result map to mHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_AUTH_FLAG = 2;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// Uses the static current instance, so the notified page is whichever activity
					// is alive when the result arrives.
					if (context!=null) {
						context.onPlaySuccess();
					}
					    Toast.makeText(VideoBase.this, "支付成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(VideoBase.this, "支付失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
		};
	};

	
	Handler wxPlayHD = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PayReq req = (PayReq) msg.obj;
			
			// The API is created and registered once, before the first sendReq.
			if (api==null) {
				api = WXAPIFactory.createWXAPI(context, "WX_APP_ID", false);
				api.registerApp("WX_APP_ID");
			}
			
		    Log.d(tag, " wxplay appId " + req.appId);
		    Log.d(tag, " wxplay partnerId " + req.partnerId);
		    Log.d(tag, " wxplay prepayId " + req.prepayId);
		    Log.d(tag, " wxplay nonceStr " + req.nonceStr);
		    Log.d(tag, " wxplay timeStamp " + req.timeStamp);
		    Log.d(tag, " wxplay sign " + req.sign);
			api.sendReq(req);
		}
	};
	
	Handler playSoundEffectHD=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			playSoundEffect();
		}
	};
	
	/**
	 * Entry point for the page: it stores the order string, then lets the main-thread handler
	 * check the installation and start the payment thread.
	 */
	@JavascriptInterface
	public void aliplay(String orderInfo) {
		this.orderInfo=orderInfo;
		alipayHD.sendEmptyMessage(0);
	}
	
	/**
	 * Returns true only if some activity resolves a VIEW intent for the Alipay URI. That is how
	 * installation is detected here.
	 */
	public static boolean checkAliPayInstalled(Context context) {
	    Uri uri = Uri.parse("alipays://platformapi/startApp");
	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    ComponentName componentName = intent.resolveActivity(context.getPackageManager());
	    return componentName != null;
	}
	
	/**
	 * Called by the page with the JSON order. A return_code of "error" skips payment. A missing
	 * key throws a JSONException that is caught and logged, so no request is sent.
	 */
	@JavascriptInterface
	public void wxplay(String orderInfo) {
		try {
			Log.d(tag, " wxplay " +orderInfo);
			JSONObject jsonObject=new JSONObject(orderInfo);
			Log.d(tag, " wxplay " +jsonObject.toString());
			if (!"error".equals(jsonObject.getString("return_code"))) {
				PayReq req = new PayReq();
			    req.appId = jsonObject.getString("appid");
			    req.partnerId = jsonObject.getString("partnerid");
			    req.prepayId = jsonObject.getString("prepayid");
			    // Fixed package value; the other fields all come from the JSON.
			    req.packageValue = "Sign=WXPay";
			    req.nonceStr = jsonObject.getString("noncestr");
			    req.timeStamp = jsonObject.getString("timestamp");
			    req.sign = jsonObject.getString("sign");
			    Message msg=Message.obtain();
			    msg.obj=req;
			    wxPlayHD.sendMessage(msg);
			}
		} catch (Exception e) {
			Log.e(tag, e.toString());
		}
	}
	
	@JavascriptInterface
	public void playSoundEffectJS() {
		playSoundEffectHD.sendEmptyMessage(0);
	}
	
	private Handler toastHD=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String content=(String) msg.obj;
			Toast.makeText(context, content, Toast.LENGTH_LONG).show();
		};
	};
	
	/**
	 * Runs on the WebView thread, so the text is passed through toastHD to be shown on the main
	 * thread.
	 */
	@JavascriptInterface
	public void nativeToast(String content) {
		Message msg=Message.obtain();
		msg.obj=content;
		toastHD.sendMessage(msg);
	}
	
	@JavascriptInterface
	public String storageGet(String key) {
		String value=MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getString(key, "");
		return value;
	}
	
	@JavascriptInterface
	public void storageSet(String key,String val) {
		SharedPreferences.Editor editor=MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
		editor.putString(key, val);
		editor.commit();
	}

	/**
	 * Also called from the main thread by the gift animation code. Going through the handler
	 * delays the sound until the current message has been handled.
	 */
	@JavascriptInterface
	public void playGiftSoundJS(String type) {
		Message m = Message.obtain();
		m.what=0;
		m.obj=type;
		playGiftSoundHD.sendMessage(m);
	}
	
	Handler playGiftSoundHD = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			playGiftSound(msg.obj.toString());
		}
	};

	/**
	 * Maps "car", "plane" and "rocket" to their own files and anything else to gift2.mp3. A new
	 * MediaPlayer is prepared synchronously for each call. Any failure, such as a missing asset,
	 * is logged and plays nothing.
	 */
	private void playGiftSound(String type) {
		try {
			Log.e(tag,"playGiftSound ");
			MediaPlayer mediaPlayer = new MediaPlayer();
			AssetManager am=getAssets();
			AssetFileDescriptor afd;
			if ("car".equals(type)) {
				afd=am.openFd("audio/car.mp3");
			}else if("plane".equals(type)){
				afd=am.openFd("audio/plane.mp3");
			}else if ("rocket".equals(type)) {
				afd=am.openFd("audio/rocket.mp3");
			}else{
				afd=am.openFd("audio/gift2.mp3");
			}
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
            mediaPlayer.prepare();  
            mediaPlayer.setLooping(false);
            mediaPlayer.start(); 
            Log.e(tag,"playGiftSound .start");
		} catch (Exception e) {
			Log.e(tag,e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Public so camera setup code can store its capturer here. Switching works only when it is a
	 * VideoCapturerAndroid.
	 */
	public VideoCapturer capturerBase=null;
	/**
	 * Takes a View, the signature a layout onClick handler needs. The switch callbacks only log.
	 */
	public void onSwitchCamera(View view) {
		if (capturerBase instanceof VideoCapturerAndroid) {
			Log.d(tag, " onSwitchCamera true ");
			VideoCapturerAndroid capturerAnd=(VideoCapturerAndroid) capturerBase;
			capturerAnd.switchCamera(new VideoCapturerAndroid.CameraSwitchHandler() {
				
				@Override
				public void onCameraSwitchDone(boolean isFrontCamera) {
					Log.d(tag, "onCameraSwitchDone ");
				}
				
				@Override
				public void onCameraSwitchError(String errorDescription) {
					Log.e(tag, "onCameraSwitchError  ");
				}
			});
		}else{
			Log.d(tag, " onSwitchCamera false  ");
		}
	}
	
	/**
	 * Builds the gift page on first use, then shows it.
	 */
	public void onGift(View view) {
		if (giftView==null) {
			initGiftView();
		}
		giftView.setVisibility(View.VISIBLE);
	}	
	
	/**
	 * Sends a "gift" message carrying the gift id over the WebSocket client, addressed to the
	 * other user's numeric id.
	 */
	@JavascriptInterface
	public void sendGiftMessageJS(String giftId) {
		UdpMessage umsg=new UdpMessage();
		umsg.setMessageType("gift");
		umsg.setMessage("giftId", giftId);
		umsg.setToId(Integer.valueOf(otherUserId));
		AnWebSocketClient.sendMsg(umsg);
	}

	/**
	 * Message codes for playGiftAnimateHD. Any type other than "send" is treated as a received
	 * gift.
	 */
	int SEND_GIFT=1;
	int RECEIVE_GIFT=2;
	@JavascriptInterface
	public void playGiftAnimateJS(String giftId,String type) {
		Message m = Message.obtain();		
		m.obj=giftId;
		if ("send".equals(type)) {
			m.what=SEND_GIFT;
		}else{
			m.what=RECEIVE_GIFT;
		}
		playGiftAnimateHD.sendMessage(m);
	}	
	
	/**
	 * Turns the code back into a type string. A received gift becomes the empty string, which
	 * playGiftAnimate treats the same as any non-"send" value.
	 */
	Handler playGiftAnimateHD = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String type="";
			if (msg.what==SEND_GIFT) {
				type="send";
			}
			playGiftAnimate(msg.obj.toString(),type);
		}
	};
	
	/**
	 * Bound by playGiftAnimateInit on the first animation. The translate methods need dm, so that
	 * init must run before them.
	 */
	DisplayMetrics dm;
	ImageView giftViewImage = null;
	LinearLayout giftTip;
	ImageView giftTipImage;
	TextView giftTipText;
	/**
	 * Sizes the flying image as a screen-wide square at the top-left and brings it above the
	 * video. It and the tip stay invisible until the animation chain runs.
	 */
	private void playGiftAnimateInit() {
		giftViewImage = (ImageView) findViewById(R.id.giftViewImage);

		giftTip=(LinearLayout) findViewById(R.id.giftTip);
	    giftTipImage = (ImageView) findViewById(R.id.giftTipImage);
	    giftTipText = (TextView) findViewById(R.id.giftTipText);
	    
	    dm=getResources().getDisplayMetrics();
	    FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(dm.widthPixels, dm.widthPixels);
	    fl.leftMargin=0;
	    fl.topMargin=0;	    
		giftViewImage.setLayoutParams(fl);	    
		giftViewImage.bringToFront();  
		giftViewImage.setVisibility(View.INVISIBLE);
		
		giftTip.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Kept in a field because the animation listeners read it after playGiftAnimate has returned.
	 * A new gift overwrites it.
	 */
	String giftId;
	private void playGiftAnimate(String giftId,String type) {
		this.giftId=giftId;
		if (giftViewImage==null) {
			playGiftAnimateInit();
		}
		if ("send".equals(type)) {
			giftTipText.setText("送给TA礼物");
		}else{
			giftTipText.setText("收到礼物");
		}

	    AssetManager assetManager = getAssets();
		try {
			// The three built-in gifts use drawables for both the tip and the flying image, and
			// their sound plays when the tip has slid in. Any other id loads
			// web/image/gift/<id>.png for the tip only, shows a blank flying image and starts its
			// sound at once (gift2.mp3, since the id is not a built-in name).
			if ("car".equals(giftId)) {
				giftTipImage.setImageResource(R.drawable.giftcar);
				giftViewImage.setImageResource(R.drawable.giftcar);
			}else if("plane".equals(giftId)){
				giftTipImage.setImageResource(R.drawable.giftplane);
				giftViewImage.setImageResource(R.drawable.giftplane);
			}else if ("rocket".equals(giftId)) {
				giftTipImage.setImageResource(R.drawable.giftrocket);
				giftViewImage.setImageResource(R.drawable.giftrocket);
			}else{
				InputStream in = assetManager.open("web/image/gift/"+giftId+".png");
				Bitmap bmp = BitmapFactory.decodeStream(in);
				
				playGiftSoundJS(giftId);
				InputStream blankin = assetManager.open("web/image/gift/blank.png");
				Bitmap blankbmp = BitmapFactory.decodeStream(blankin);
				giftViewImage.setImageBitmap(blankbmp);
				giftTipImage.setImageBitmap(bmp);
				in.close();
				blankin.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even if loading an asset failed, so the tip then shows whatever images it had
		// before.
		firstTranslate();
	}
	
	private void firstTranslate(){
		Log.d(tag, "firstTranslate "+Thread.currentThread().getId());
		// Slides the tip in from one screen width to the right over 1 s. fillAfter holds it at the
		// end position. The listener is attached on the main thread before any frame is drawn, so
		// its end callback is not missed.
		Animation firstTranslateAnimation = new TranslateAnimation(dm.widthPixels, 0, 0, 0);
		firstTranslateAnimation.setDuration(1000);
		giftTip.setAnimation(firstTranslateAnimation);
		firstTranslateAnimation.setFillEnabled(true);
		firstTranslateAnimation.setFillAfter(true);
		firstTranslateAnimation.startNow();	
		
		firstTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {				
			}				
			@Override
			public void onAnimationRepeat(Animation animation) {					
			}					
			@Override
			public void onAnimationEnd(Animation animation) {
				// The end of the slide-in drives the next step: show the tip, play a built-in
				// gift's sound, then fly the gift image.
				giftTip.setVisibility(View.VISIBLE);
				Log.d(tag, "firstTranslate end "+Thread.currentThread().getId());
				if ("car".equals(giftId)|| "plane".equals(giftId) || "rocket".equals(giftId)){
					playGiftSoundJS(giftId);
				}
				giftViewTranslate();
			}
		});					
	}
	
	@SuppressLint("NewApi")
	private void secondTranslate(){
		Log.d(tag, "secondTranslate "+Thread.currentThread().getId());
		// Slides the tip one screen width to the left over 1 s. Fill is off, so the view snaps
		// back to its layout position and is then hidden at the end.
		Animation secondTranslate=new TranslateAnimation(0, -dm.widthPixels, 0, 0);
		secondTranslate.setDuration(1000);
		giftTip.setAnimation(secondTranslate);
		secondTranslate.setFillEnabled(false);
		secondTranslate.setFillAfter(false);
		secondTranslate.startNow();
		secondTranslate.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				giftTip.setVisibility(View.INVISIBLE);
				// Resets the image so the next gift does not briefly show the old one, then tells
				// the page the animation is over so it can accept another.
				giftViewImage.setImageResource(R.drawable.blank);
				giftViewImage.setVisibility(View.INVISIBLE);
				String call="javascript:setGiftAnimateOver()";
				if (giftView!=null) {
					giftView.loadUrl(call);
				}
			}
		});
	}
	
	/**
	 * Chooses the path from giftId. Car and unknown ids move right to left, and plane moves left
	 * to right. Rocket moves up from heightPixels to -widthPixels: on 1080x1920 it travels from y
	 * 1920 to -1080, which takes the 1080-tall image fully off the top.
	 */
	private void giftViewTranslate(){
		Animation giftViewAnimation=null;
		if ("car".equals(giftId)) {
			giftViewAnimation = new TranslateAnimation(dm.widthPixels, -dm.widthPixels, 0, 0);
		}else if ("plane".equals(giftId)){
			giftViewAnimation = new TranslateAnimation(-dm.widthPixels, dm.widthPixels, 0, 0);
		}else if ("rocket".equals(giftId)){
			giftViewAnimation = new TranslateAnimation(0, 0,dm.heightPixels, -dm.widthPixels);
		}else{
			giftViewAnimation = new TranslateAnimation(dm.widthPixels, -dm.widthPixels, 0, 0);
		}
		if (giftViewAnimation==null){
			return;
		}
		// The fly-across lasts 2.5 s and is not held at the end. Its end starts the tip slide-out.
		giftViewAnimation.setDuration(2500);	
		giftViewImage.setAnimation(giftViewAnimation);
		giftViewAnimation.setFillEnabled(false);
		giftViewAnimation.setFillAfter(false);
		giftViewAnimation.startNow();
		giftViewAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				secondTranslate();
			}
		});
	}
}
