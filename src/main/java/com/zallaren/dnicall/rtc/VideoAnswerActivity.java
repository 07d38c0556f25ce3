/*
 * Runs the answering side of a one-to-one WebRTC video call, from capture set-up to hang-up.
 * onCreate marks the user as in a call on the server, opens a MessageChannel, builds the local
 * camera and microphone stream and a PeerConnection, and starts a one-second call timer. The
 * remote offer and ICE candidates come in through the RtcAndroid callbacks and are posted to
 * main-thread Handlers, which apply them to the shared PeerConnection; the resulting answer and
 * local candidates go back out through the MessageChannel. When the remote stream arrives it fills
 * the screen, and a small draggable view shows the local camera. Hanging up from either side opens
 * CallOverActivity with the call's time and figures, and onDestroy releases the media objects and
 * clears the in-call state.
 */
package com.zallaren.dnicall.rtc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zallaren.dnicall.CallOverActivity;
import com.zallaren.dnicall.Constants;
import com.zallaren.dnicall.R;
import com.zallaren.dnicall.service.AnWebSocketClient;
import com.zallaren.dnicall.service.UdpMessage;
import com.zallaren.dnicall.util.AESCipher;
import com.zallaren.dnicall.util.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class VideoAnswerActivity extends VideoBase implements RtcAndroid {
	private static final String tag = "Dni VideoAnswer";
	/**
	 * Static handle to the running instance, set in onCreate and cleared in onDestroy; the timer
	 * and finish Handlers reach the activity through it.
	 */
	public static VideoAnswerActivity context;
	/**
	 * Set by onResume and cleared by onPause, so the call timer counts only while the activity is
	 * in the foreground.
	 */
	public static boolean isVisible=false;

	private MessageChannel message;
    
	private PeerConnectionFactory peerConnectionFactory;
	private VideoCapturer capturer;
	private PeerConnection peerConnection;
	private VideoTrack localVideoTrack;
	private VideoTrack remoteVideoTrack;
	private VideoRenderer localRenderer;
	private VideoRenderer remoteRenderer;

	private AudioTrack localAudioTrack;
	private GLSurfaceView localVideoView;//显示本地视频窗口
	private GLSurfaceView remoteVideoView;
	/**
	 * Built in startRtcFunc and used again by createAnswer, so startRtcFunc must run before any
	 * offer is handled.
	 */
	private MediaConstraints pcConstraints;

	private VideoSource videoSource;
	private AudioSource audioSource;

	/**
	 * One observer serves createAnswer, setRemoteDescription and setLocalDescription; only the
	 * create step does anything, and its set and failure callbacks are empty.
	 */
	private SdpObserver sdpObserver=new SdpObserver() {

			@Override
			public void onCreateSuccess(SessionDescription sessionDescription) {
				// The answer becomes the local description first and is then sent to the peer as
				// JSON with type "answer" and the SDP text.
				peerConnection.setLocalDescription(this, sessionDescription);
				JSONObject json = new JSONObject();
                try {
                    json.put("type", "answer");
                    json.put("sdp", sessionDescription.description);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                message.sendData(json,otherId);
			}

			@Override
			public void onSetSuccess() {

				
			}

			@Override
			public void onCreateFailure(String s) {

			}

			@Override
			public void onSetFailure(String s) {

			}

        };
	/**
	 * Posted to from onVideoOffer; because it is built with no Looper during construction, it runs
	 * on the main thread, so all PeerConnection calls here happen on one thread.
	 */
	private Handler onVideoOfferHD=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SessionDescription sessionDescription = (SessionDescription)msg.obj;
			// The remote offer has to be set before createAnswer; without it there is nothing to
			// answer.
			peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
			peerConnection.createAnswer(sdpObserver, pcConstraints);
		}
	};
	/**
	 * Adds candidates that addIceCandidate receives from the peer, on the main thread; a candidate
	 * posted before the offer is set reaches a connection with no remote description yet.
	 */
	private Handler addIceCandidateHD=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			IceCandidate remoteIceCandidate= (IceCandidate) msg.obj;
			peerConnection.addIceCandidate(remoteIceCandidate);
		}
	};

	private PeerConnection.Observer peerObserver=new PeerConnection.Observer() {
		@Override
		public void onSignalingChange(PeerConnection.SignalingState signalingState) {
			Log.d(tag, "onSignalingChange");
		}

		@Override
		public void onIceConnectionReceivingChange(boolean b) {
			Log.d(tag, "onIceConnectionReceivingChange ");
		}

		@Override
		public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
			Log.d(tag, "onIceConnectionChange"+iceConnectionState);
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
			Log.d(tag, "onIceGatheringChange"+iceGatheringState);
		}

		// Each local candidate is sent to the peer as JSON with its candidate line, m-line index
		// and media id, the three fields needed to rebuild an IceCandidate on the other side.
		@Override
		public void onIceCandidate(IceCandidate iceCandidate) {
			Log.d(tag, "onIceCandidate");
			JSONObject json = new JSONObject();
			try {
			    Log.d(tag,iceCandidate.sdp);
				json.put("candidate", iceCandidate.sdp);
				json.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
				json.put("sdpMid", iceCandidate.sdpMid);
			} catch (JSONException e) {
				e.printStackTrace();
			}

            // The message channel is nulled in onDestroy, so candidates gathered after that are
            // dropped rather than sent.
            if(message!=null){
                message.sendData(json,otherId);
            }
            
		}

		@Override
		public void onAddStream(MediaStream mediaStream) {
			Log.d(tag, "onAddStream");
			// WebRTC calls this observer on its own thread, so the stream is passed to
			// addRemoteStreamHD to build the view on the main thread.
			Message msg = Message.obtain();
			msg.obj = mediaStream;
			addRemoteStreamHD.sendMessage(msg);
		}

		@Override
		public void onRemoveStream(MediaStream mediaStream) {
			Log.d(tag, "onRemoveStream");
		}

		@Override
		public void onDataChannel(DataChannel dataChannel) {
			Log.d(tag, "onDataChannel");
		}

		@Override
		public void onRenegotiationNeeded() {
			Log.d(tag,"onRenegotiationNeeded");
		}
	};

	/**
	 * Top-left margins of the small local view; set by initViewPosition and updated while
	 * dragging, so views rebuilt by onSwitch keep their last position.
	 */
	private int localViewX=0;
	private int localViewY=0;
	private Handler addRemoteStreamHD=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MediaStream stream=(MediaStream)msg.obj;
			// The remote view goes in at child index 0, under the local view, and fills the whole
			// layout.
			remoteVideoView = createRemoteView();
			VideoRendererGui.setView(remoteVideoView, new Runnable() {
				@Override
				public void run() {
				}
			});
			try {
				// The box 0,0,100,100 is in percent of the view, so the renderer covers all of it.
				remoteRenderer = VideoRendererGui.createGui(0, 0, 100, 100,
						RendererCommon.ScalingType.SCALE_ASPECT_FILL,false);
				// Only the first video track of the stream is shown; if the stream has none,
				// remoteVideoTrack stays null and onSwitch does nothing.
				remoteVideoTrack = stream.videoTracks.poll();
				if (remoteVideoTrack != null) {
					remoteVideoTrack.addRenderer(remoteRenderer);
				}
				AudioTrack audioTrack=stream.audioTracks.poll();
			} catch (Exception e) {
				Log.e(tag,e.toString());
				e.printStackTrace();
			}
		}
	};

	private Vibrator vibrator=null;//震动器
	public  Handler vibrateHandler = new Handler(){//震动handler
		public void handleMessage(android.os.Message msg) {
			if(vibrator==null)
				vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
			// Gives a 20 ms buzz each time a message is posted, used as feedback on hang-up.
			vibrator.vibrate(20);
		};
	};

	private Handler callTimeHD=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// One tick per second while visible, so callDuration counts seconds spent on screen,
			// not time since the call started.
			callDuration++;
			TextView textView=(TextView)context.findViewById(R.id.callTime);
			textView.setText(getCallTime());

		}
	};

	/**
	 * Wall-clock start time in milliseconds, set by startTimer and passed on to CallOverActivity.
	 */
	private long callStartTime=0;
	private long callDuration=0;
	private Timer timer;
    private TimerTask timerTask;
	/**
	 * Lets videoHangup close the activity through the main-thread handler, whatever thread it is
	 * called from.
	 */
	private Handler finishHD=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			context.finish();
		}
	};

	private boolean mute=false;
	private boolean switchFlag=false;
	/**
	 * Stays 0 until getProfitBefore's request succeeds; a hang-up before that passes 0 on.
	 */
	private Float profileBefore=0f;


	@SuppressLint({ "InlinedApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets an incoming call show over the lock screen and keeps the screen on for the whole
		// call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must be set before setLayoutFullScreen, which reads the window through this static
		// field.
		context=this;
		setLayoutFullScreen();
		setContentView(R.layout.activity_video_view);

        initViewPosition();
		selfId = getIntent().getStringExtra("selfId");//得到自己的账号
        otherId=getIntent().getStringExtra("otherId");
        // The first three characters of each id are dropped and the rest is used as a number: for
        // example "abc42" gives "42"; a non-numeric remainder throws NumberFormatException
        // wherever it is parsed.
        selfUserId=selfId.substring(3);
        otherUserId=otherId.substring(3);
        // Needs selfUserId, so it must follow the substring step above.
        setInCall(true);
		findViewById(R.id.testSurfaceView).setVisibility(View.INVISIBLE);

		// The permission request is asynchronous; startRtcFunc runs right after it without waiting
		// for the result.
		ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.CAMERA
		}, 200);

		message=new MessageChannel(this,selfId);
		startRtcFunc();

        // The timer starts here, before any media has connected, so the shown time begins at this
        // point.
        startTimer();

		getProfitBefore();
		openSpeaker();
	}
	
	/**
	 * The layout flags let content draw under the status bar, and the transparent colour lets the
	 * video show through it.
	 */
	public void setLayoutFullScreen() {
		// Content draws under the transparent status bar.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		Window window = context.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
	}
	
	
	@Override
	public void createOffer() {

	}

	/**
	 * RtcAndroid callback: sends a "videoAccept" message over the web socket to the numeric part
	 * of otherId.
	 */
	@Override
	public void onWsOpen(){//向服务器告知要进入视频中,准备好之后再建立peerconnection
		Random rand=new Random();
		Integer connectionId=rand.nextInt();
		String videoAcceptData = " ";
        UdpMessage umsg = new UdpMessage();
        umsg.setMessageType("videoAccept");
        umsg.setToId(Integer.valueOf(otherId.substring(3)));//向谁呼叫
        umsg.setMessageData(videoAcceptData);//呼叫内容     
        AnWebSocketClient.sendMsg(umsg);
	}

	@Override
	public void onVideoAnswer(SessionDescription sessionDescription) {
	}

	/**
	 * Moves the offer onto the main thread; the handler applies it and creates the answer.
	 */
	@Override
	public void onVideoOffer(SessionDescription sessionDescription) {
		Message msg=Message.obtain();
		msg.obj=sessionDescription;
		onVideoOfferHD.sendMessage(msg);
	}

	@Override
	public void addIceCandidate(IceCandidate iceCandidate) {
		Message msg=Message.obtain();
		msg.obj=iceCandidate;
		addIceCandidateHD.sendMessage(msg);
	}
    
    /**
     * Example with a 1080-pixel-wide screen: temp is 120, so x = 1080 - 360 - 120 = 600 and y =
     * 120, placing the one-third-width view one ninth of the width in from the right and from the
     * top.
     */
    private void initViewPosition() {
        DisplayMetrics dm=getResources().getDisplayMetrics();
        float temp=dm.widthPixels/9f;
        localViewX=(int)(dm.widthPixels-dm.widthPixels/3f-temp);
        localViewY=(int)(temp);
    }
    
    
	private GLSurfaceView createLocalView(){
        GLSurfaceView videoView=new GLSurfaceView(this);
        FrameLayout.LayoutParams videoParams;
        FrameLayout videoLayout=(FrameLayout)findViewById(R.id.video_layout);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //屏幕宽度的三分之一
        int lwidth = dm.widthPixels/3;
        // With 1080 pixels the view is 360 wide and 360 × 1.3333334 ≈ 480 high, a 3:4 portrait
        // box.
        int lheight = (int)(lwidth*1.3333334f);
        //按原始比例显示,宽乘以1.33
        videoParams = new FrameLayout.LayoutParams(lwidth, lheight);
        videoParams.width=lwidth;
        videoParams.height=lheight;
        videoParams.topMargin= localViewY;
        videoParams.leftMargin= localViewX;
        videoView.setZOrderMediaOverlay(true);
        // Index 1 puts it above the full-screen remote view at index 0, and the media overlay
        // order keeps its surface drawn over that one.
        videoLayout.addView(videoView,1,videoParams);

        //触摸移动窗口事件
        videoView.setOnTouchListener(new View.OnTouchListener() {
            // Drag state: the touch point and margins taken on ACTION_DOWN are the base that each
            // ACTION_MOVE offsets.
            int startX = 0;
            int startY = 0;
            int layoutX = 0;
            int layoutY = 0;
            Boolean inMoving = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Records where the finger went down inside the view and the view's current
                    // margins.
                    case MotionEvent.ACTION_DOWN:
                        inMoving = true;
                    {
                        if (inMoving) {
                            startX = (int) event.getX();
                            startY = (int) event.getY();
                            FrameLayout.LayoutParams layouts;
                            layouts = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                            layoutY = layouts.topMargin;
                            layoutX = layouts.leftMargin;
                        }
                    }
                    break;
                    case MotionEvent.ACTION_MOVE:
                    {
                        if (inMoving) {
                            int distanceX = (int) event.getX() - startX;
                            int distanceY = (int) event.getY() - startY;
                            FrameLayout.LayoutParams layouts;
                            layouts = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                            // The new margin is the start margin plus how far the finger has moved
                            // since ACTION_DOWN, written back to the shared localViewX and
                            // localViewY.
                            localViewY = (layoutY + distanceY);
                            localViewX = (layoutX + distanceX);
                            layouts.leftMargin = localViewX;
                            layouts.topMargin = localViewY;
                            videoView.setLayoutParams(layouts);
                        }
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                        inMoving = false;
                        break;
                    default:
                        break;
                }
                // Consuming every event is what keeps the later MOVE and UP events coming to this
                // view.
                return true;
            }
        });
        return videoView;
    }

    /**
     * Full-screen view at index 0, under the local view.
     */
    private GLSurfaceView createRemoteView(){
        GLSurfaceView videoView=new GLSurfaceView(this);
        FrameLayout.LayoutParams videoParams;
        FrameLayout videoLayout=(FrameLayout)findViewById(R.id.video_layout);
        videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoParams.topMargin=0;
        videoParams.leftMargin=0;

        videoView.setZOrderMediaOverlay(false);
        videoLayout.addView(videoView,0,videoParams);
        return videoView;
    }

	/**
	 * Back is consumed with a toast so the call cannot be left that way; Home shows a toast but
	 * returns false.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Toast.makeText(VideoAnswerActivity.this, "正在通话中..", Toast.LENGTH_LONG).show();
			return true;
		}else if(keyCode==KeyEvent.KEYCODE_HOME){
			Toast.makeText(VideoAnswerActivity.this, "等你来电,正在通话中..", Toast.LENGTH_LONG).show();
		}
		return false;
	}

	/**
	 * Builds everything in order: WebRTC globals, factory, camera capturer, video source and
	 * track, local view and renderer, a stream holding the video and audio tracks, answer
	 * constraints, ICE server list, then the PeerConnection with the stream added.
	 */
	private void startRtcFunc(){
		boolean isInitialize=PeerConnectionFactory.initializeAndroidGlobals(this,true,true,true);
		Log.d(tag,"initializeAndroidGlobals " + isInitialize);
		peerConnectionFactory=new PeerConnectionFactory();
		// The capturer is also stored in capturerBase, a field of the parent class.
		capturer=getVideoCapturer();
		capturerBase=capturer;

		MediaConstraints videoConstraints=new MediaConstraints();
		videoSource = peerConnectionFactory.createVideoSource(capturer, videoConstraints);
		String VIDEO_TRACK_ID="answer_video_track";
		localVideoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);

		//显示本地摄像头
        localVideoView=createLocalView();
		// The local view is registered with VideoRendererGui before createGui, the same order
		// addRemoteStreamHD uses for the remote view.
		VideoRendererGui.setView(localVideoView, new Runnable() {
			@Override
			public void run() {

			}
		});

		try {
			localRenderer = VideoRendererGui.createGui(0, 0, 100, 100,
					RendererCommon.ScalingType.SCALE_ASPECT_FILL,false);
			localVideoTrack.addRenderer(localRenderer);
		} catch (Exception e) {
			Log.e(tag,e.toString());
			e.printStackTrace();
		}


		String LOCAL_MEDIA_STREAM_ID="answer_media_stream";
		MediaStream mediaStream=peerConnectionFactory.createLocalMediaStream(LOCAL_MEDIA_STREAM_ID);
		mediaStream.addTrack(localVideoTrack);
		
		audioSource = peerConnectionFactory.createAudioSource(getAudioConstraints());
		localAudioTrack = peerConnectionFactory
				.createAudioTrack("local_audio_track", audioSource);
		mediaStream.addTrack(localAudioTrack);
		
		// Asks to receive both audio and video and turns on DTLS-SRTP key agreement as an optional
		// constraint.
		pcConstraints=new MediaConstraints();
		pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
				"OfferToReceiveAudio", "true"));
		pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
				"OfferToReceiveVideo", "true"));

		pcConstraints.optional.add(new MediaConstraints.KeyValuePair(
				"DtlsSrtpKeyAgreement", "true"));
		
		// A single TURN entry is the only ICE server; ALL still allows host and other candidates
		// as well as relayed ones.
		List<PeerConnection.IceServer> iceServers=new ArrayList<>();
		iceServers.add(new PeerConnection.IceServer(Constants.turnServer,"TURN_USERNAME", "TURN_PASSWORD"));
		PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
		rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
	    rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
		
		// peerObserver gets all connection events from here on, including the onIceCandidate calls
		// that send candidates to the peer.
		peerConnection=peerConnectionFactory.createPeerConnection(rtcConfig, pcConstraints, peerObserver);
		peerConnection.addStream(mediaStream);
	}
	
	/**
	 * Tries 16 names, front before back, camera 0 before 1, orientation 0 to 270; the first name
	 * that gives a capturer wins, so "Camera 0, Facing front, Orientation 0" is tried first.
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
                    	Log.d(tag,"Using camera: " + name);
                        return capturer;
                    }
                }
            }
        }
        // Thrown from onCreate through startRtcFunc when no name matches.
        throw new RuntimeException("Failed to open capturer");
    }
	/**
	 * Same setView-then-createGui steps as startRtcFunc; returns null if createGui throws.
	 */
	private VideoRenderer createRender(GLSurfaceView videoView){
        VideoRendererGui.setView(videoView, new Runnable() {
            @Override
            public void run() {

            }
        });
        VideoRenderer rtnVideoRender = null;
        try {
        	rtnVideoRender = VideoRendererGui.createGui(0, 0, 100, 100,
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        } catch (Exception e) {
            Log.e(tag, e.toString());
            e.printStackTrace();
        }
        return rtnVideoRender;
    }
	

    //设置VOIP状态
    private void setInCall(Boolean set){
        // Posts the numeric user id to setInCall or resetInCall; both responses are ignored, so a
        // failed request leaves no trace here.
        AsyncHttpClient client=new AsyncHttpClient();
        String path;
        if(set)
            path=new String(Constants.webContext+"user/setInCall");
        else
            path=new String(Constants.webContext+"user/resetInCall");
        RequestParams params=new RequestParams();
        params.put("id",Integer.valueOf(selfUserId));
        client.post(path,params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

	/**
	 * Release order: timer first so no more ticks are posted, then the connection, the sources and
	 * the factory, then audio mode, message channel and server and socket in-call flags.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(tag,"onDestroy");
        timer.cancel();
		peerConnection.dispose();
		videoSource.dispose();
		audioSource.dispose();
		peerConnectionFactory.dispose();

		resetAudioMode();
		if(message!=null){
			message.close();
			message=null;
		}
		setInCall(false);
		AnWebSocketClient.isInCall=false;
		context=null;
	}

	private void startTimer(){
		callStartTime=System.currentTimeMillis();
		timer=new Timer();
		timerTask=new TimerTask() {
			@Override
			public void run() {
                // Runs on the Timer thread, so it only posts to callTimeHD; the TextView update
                // happens on the main thread.
                if (isVisible){
                    callTimeHD.sendEmptyMessage(0);
                }
			}
		};
		// First tick after 2 seconds, then one each second.
		timer.schedule(timerTask,2000,1000);

	}

	/**
	 * Seconds are split into minutes and seconds, each padded to two digits: 125 gives "02:05";
	 * minutes over 99 show as is, so 6000 gives "100:00".
	 */
	private String getCallTime(){
        long callTimeMinute=callDuration/60;
        long callTimeSecond=callDuration%60;
        return (callTimeMinute>9?callTimeMinute:("0"+callTimeMinute))+":"+(callTimeSecond>9?callTimeSecond:("0"+callTimeSecond));
    }
    
    /**
     * Same extras as onHangup but with a different reason, and no hang-up message is sent back to
     * the peer.
     */
    public void videoHangup(){//收到对方挂断
		vibrateHandler.sendEmptyMessage(0);
        Intent intent=new Intent(this,CallOverActivity.class);
        intent.putExtra("reason", "通话结束,对方已挂断");
        intent.putExtra("calltime", getCallTime());
        intent.putExtra("callDuration",callDuration);
        intent.putExtra("callStartTime",callStartTime);
        intent.putExtra("profileBefore",profileBefore);
        intent.putExtra("userInteger", Integer.valueOf(selfId.substring(3)));
        intent.putExtra("otherInteger", Integer.valueOf(otherId.substring(3)));
		startActivity(intent);
		// finish is posted to the main thread instead of being called here.
		finishHD.sendEmptyMessage(0);
    }
	
	/**
	 * Button handler: tells the peer first, then shows the summary and finishes directly, since
	 * clicks come in on the main thread.
	 */
	public void onHangup(View view){
		AnWebSocketClient.sendMessage("videoHangup", otherId.substring(3));
		vibrateHandler.sendEmptyMessage(0);
        Intent intent=new Intent(this,CallOverActivity.class);
        intent.putExtra("reason", "通话结束,您已挂断");
        intent.putExtra("calltime", getCallTime());
        intent.putExtra("callDuration",callDuration);
        intent.putExtra("callStartTime",callStartTime);
        intent.putExtra("profileBefore",profileBefore);
        intent.putExtra("userInteger", Integer.valueOf(selfId.substring(3)));
        intent.putExtra("otherInteger", Integer.valueOf(otherId.substring(3)));
        startActivity(intent);
		finish();
	}
	/**
	 * Communication mode with the speakerphone on; resetAudioMode undoes both in onDestroy.
	 */
	private void openSpeaker(){
		AudioManager audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setSpeakerphoneOn(true);//使用扬声器

	}
	private void resetAudioMode(){
		AudioManager audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
	}

	/**
	 * Muting only disables the local audio track, so the stream and the connection stay as they
	 * are.
	 */
	public void onMute(View view){
		mute=!mute;
		Log.e(tag,"video onMute");
		ImageButton button=(ImageButton)findViewById(R.id.muteBtn);
		if(mute){
			((TextView)findViewById(R.id.muteText)).setText("已静音");
			button.setImageResource(R.drawable.mute90b);
			localAudioTrack.setEnabled(false);
		}else{
			((TextView)findViewById(R.id.muteText)).setText("静音");
			button.setImageResource(R.drawable.mute90);
			localAudioTrack.setEnabled(true);
		}
	}
	/**
	 * Swaps which track fills the screen: both views are rebuilt and the renderers are crossed
	 * over, so when switched the local camera goes full screen and the remote video goes into the
	 * small draggable view.
	 */
	public void onSwitch(View view){
		// Nothing happens until the remote video track has arrived.
		if (remoteVideoTrack == null) {
			return;
		}
		switchFlag=!switchFlag;
		Log.e(tag,"video onSwitch");
		ImageButton switchBtn=(ImageButton)findViewById(R.id.switchBtn);
		if(switchFlag){
			((TextView)findViewById(R.id.switchText)).setText("已切换");
			switchBtn.setImageResource(R.drawable.switch90b);
			// Tracks are detached from the old renderers before the views are removed, then
			// attached to renderers built for the new views.
			localVideoTrack.removeRenderer(localRenderer);
			remoteVideoTrack.removeRenderer(remoteRenderer);
            FrameLayout videoLayout=(FrameLayout)findViewById(R.id.video_layout);

            videoLayout.removeView(localVideoView);
            videoLayout.removeView(remoteVideoView);

            localVideoView=createLocalView();
			remoteVideoView=createRemoteView();

            // The new remote view is raised as a media overlay and the local view is put on top,
            // so the small view still sits above it.
            remoteVideoView.setZOrderMediaOverlay(true);
            localVideoView.setZOrderOnTop(true);

            localRenderer = createRender(localVideoView);
            remoteRenderer = createRender(remoteVideoView);

            localVideoTrack.addRenderer(remoteRenderer);
			remoteVideoTrack.addRenderer(localRenderer);
		}else{
			((TextView)findViewById(R.id.switchText)).setText("切换");
			switchBtn.setImageResource(R.drawable.switch90);
			// Switching back removes the crossed renderers and attaches each track to its own view
			// again.
			localVideoTrack.removeRenderer(remoteRenderer);
			remoteVideoTrack.removeRenderer(localRenderer);
            FrameLayout videoLayout=(FrameLayout)findViewById(R.id.video_layout);

            videoLayout.removeView(localVideoView);
            videoLayout.removeView(remoteVideoView);

            localVideoView=createLocalView();
			remoteVideoView=createRemoteView();
            
            remoteVideoView.setZOrderMediaOverlay(true);
            localVideoView.setZOrderOnTop(true);

            localRenderer = createRender(localVideoView);
            remoteRenderer = createRender(remoteVideoView);

            localVideoTrack.addRenderer(localRenderer);
			remoteVideoTrack.addRenderer(remoteRenderer);
		}
	}

	/**
	 * Sends the user id as JSON, encrypted with the stored aesKey, along with the plain id; the
	 * reply body is read as a number and kept in profileBefore for the call summary.
	 */
	private void getProfitBefore(){
		Integer userInteger=Integer.valueOf(selfId.substring(3));
		AsyncHttpClient client=new AsyncHttpClient();
		JSONObject json=new JSONObject();
		try {
			json.put("userId",userInteger.intValue());
		}catch (JSONException e){
			e.printStackTrace();
		}
		String data=json.toString();
		String key= Utility.storageGet("aesKey");
		try{
			data=AESCipher.encrypt(key,data);
		}catch (Exception e){
			e.printStackTrace();
		}
		String path=new String(Constants.webContext+"user/profit");
		Log.e(tag,"path="+path);
		RequestParams params=new RequestParams();
		params.put("id",userInteger);
		params.put("data",data);

		client.post(path,params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String data=new String(responseBody);
				// The whole body must be a float string; profileBefore is set only here, from the
				// HTTP callback.
				profileBefore=Float.parseFloat(data);
				Log.e(tag," getProfileBefore onSuccess "+data);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e(tag," getProfileBefore onFailure ");
			}
		});
	}
	/**
	 * Clears isVisible so timer ticks are skipped while the activity is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isVisible=false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible=true;
	}
}
