/*
 * Runs the calling side of a one-to-one video call. It captures the local camera and microphone
 * into a WebRTC peer connection, creates the SDP offer, and sends it and each local ICE candidate
 * as JSON through a MessageChannel to otherId; the answer and remote candidates come back through
 * the RtcAndroid callbacks. Those callbacks, and the stream arrival, are turned into Handler
 * messages, so peer connection calls and view changes run on the main looper. A one-second Timer
 * drives the call clock and, once per counted minute, a price lookup and an encrypted charge
 * request; the reply can warn about a low balance or play a clip and end the call. The static
 * context and isVisible fields are shared with the handlers and the timer, onCreate builds the
 * peer connection before signaling starts, and onDestroy disposes it, restores audio and reports
 * the call as ended.
 */
package com.zallaren.dnicall.rtc;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

public class VideoOfferActivity extends VideoBase implements RtcAndroid{
    String tag = "Dni VideoOffer";
    /**
     * True between onResume and onPause. Timer ticks and the insufficient-balance hangup act only
     * while it is true, so the call clock stops advancing while the activity is hidden.
     */
    public static boolean isVisible = false;
    private PeerConnectionFactory peerConnectionFactory;
    private MessageChannel message;
    private PeerConnection peerConnection;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    private GLSurfaceView localVideoView;
    private VideoRenderer localRenderer;
    private VideoSource videoSource;
    private AudioSource localAudioSource;
    private MediaConstraints pcConstraints;
    /**
     * Set at the start of onCreate and cleared in onDestroy. The handlers, toasts and
     * setLayoutFullScreen reach the activity through this static field.
     */
    public static VideoOfferActivity context;
    /**
     * Empty until getPriceAndCharge stores the server's response body. callTimeHD treats a blank
     * value as "price not fetched yet".
     */
    public String price = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen appear over the lock screen, dismiss the keyguard and keep the
        // display on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must be assigned before setLayoutFullScreen, which reads context.getWindow().
        context = this;
        setLayoutFullScreen();
        setContentView(R.layout.activity_video_view);
        this.initViewPosition();

        Intent intent = this.getIntent();
        selfId = intent.getStringExtra("selfId");
        otherId = intent.getStringExtra("otherId");
        price   = "";

        // Drops the first three characters of each id. The rest is used as a numeric user id, and
        // setInCall on the next lines already needs selfUserId.
        selfUserId  = selfId.substring(3);
        otherUserId = otherId.substring(3);
        setInCall(true);
        findViewById(R.id.testSurfaceView).setVisibility(View.INVISIBLE);
        // requestPermissions returns at once, and the RTC setup below runs without waiting for the
        // user's answer.
        ActivityCompat.requestPermissions(VideoOfferActivity.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 200);

        // The peer connection is built before the MessageChannel is created, so the offer, answer
        // and candidate handlers find peerConnection already set when signaling begins.
        this.startRtcFunc();

        this.startTimer();
        // The channel is created with this activity and selfId. It is the route for the offer and
        // the local candidates sent to otherId.
        message = new MessageChannel(this,selfId);
        // Switches audio to communication mode with the loudspeaker on; resetAudioMode undoes this
        // in onDestroy.
        openSpeaker();
    }

    public void setLayoutFullScreen(){
        // Lets the layout extend under the status bar, which is then made transparent so the video
        // shows through it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        Window window = context.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public  void onWsOpen() {
    }

    @Override
    public void createOffer() {
        // Only posts to createOfferHD, so the offer is created on the main looper whatever thread
        // calls this method.
        createOfferHD.sendEmptyMessage(0);
    }

    @Override
    public void onVideoOffer(SessionDescription offerSdp) {
    }

    @Override
    public void onVideoAnswer(SessionDescription sessionDescription) {
        // Wraps the remote answer in a Message. onVideoAnswerHD applies it on the main looper.
        Message msg = Message.obtain();
        msg.obj     = sessionDescription;
        onVideoAnswerHD.sendMessage(msg);
    }

    @Override
    public void addIceCandidate(IceCandidate remoteIceCandidate){
        Message msg = Message.obtain();
        msg.obj     = remoteIceCandidate;
        addIceCandidateHD.sendMessage(msg);
    }

    /**
     * Shared by createOffer, setLocalDescription and setRemoteDescription. Only onCreateSuccess
     * does real work; set results and failures are only logged.
     */
    private SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.d(tag, "onCreateSuccess sessionDescription");
            // The offer becomes the local description, and its SDP text is then sent to otherId as
            // {"type":"offer","sdp":...}.
            peerConnection.setLocalDescription(this, sessionDescription);
            JSONObject sdp = new JSONObject();
            try {
                sdp.put("type","offer");
                sdp.put("sdp",sessionDescription.description);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.sendData(sdp,otherId);
        }
        @Override
        public void onSetSuccess() {
            Log.d(tag, "onSetSuccess");
        }
        @Override
        public void onCreateFailure(String s) {
            Log.d(tag, "onCreateFailure");
        }
        @Override
        public void onSetFailure(String s) {
            Log.d(tag, "onSetFailure");
        }
    };
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs it.
     * These field handlers are built with the activity, so they run on the main thread.
     */
    private Handler createOfferHD = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(tag, " createOffer ");
            // Uses the same pcConstraints as the peer connection, so the offer asks to receive
            // both audio and video. On success the flow continues in sdpObserver.onCreateSuccess.
            peerConnection.createOffer(sdpObserver, pcConstraints);
        }
    };
    private Handler onVideoAnswerHD = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SessionDescription sessionDescription = (SessionDescription)msg.obj;
            // Applies the answer received from the other side. Its result only reaches
            // onSetSuccess or onSetFailure in sdpObserver.
            peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
        }
    };
    private Handler addIceCandidateHD = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IceCandidate iceCandidate = (IceCandidate)msg.obj;
            peerConnection.addIceCandidate(iceCandidate);
        }
    };

    /**
     * Top-left margins of the local preview in pixels. Dragging updates them, so a preview rebuilt
     * by onSwitch reappears in the same place.
     */
    private int localViewX = 0;
    private int localViewY = 0;

    private GLSurfaceView remoteVideoView;
    private VideoTrack remoteVideoTrack;
    private VideoRenderer remoteRenderer;
    private void initViewPosition(){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For a 1080-pixel-wide screen, distance is 120, so the preview starts at x = 1080 - 360 -
        // 120 = 600 and y = 120. This leaves a 120-pixel gap at both the top and the right.
        float distance = dm.widthPixels/9.0f;
        localViewX = (int)(dm.widthPixels - dm.widthPixels/3.0f - distance);
        localViewY  = (int)distance;
    }

    private  GLSurfaceView createLocalView() {
        GLSurfaceView localView    = new GLSurfaceView(this);
        FrameLayout video_layout = (FrameLayout) findViewById(R.id.video_layout);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels/3;
        // The preview is one third of the screen width and four thirds as tall. On a 1080-pixel
        // screen that is 360 by 480.
        int height = (int)(width*1.3333334f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        params.topMargin = localViewY;
        params.leftMargin = localViewX;
        // Places this GL surface above the full-screen remote surface, which is added at index 0
        // without the overlay flag.
        localView.setZOrderMediaOverlay(true);
        video_layout.addView(localView,1, params);
        // lets the user drag the local preview around
        localView.setOnTouchListener(new View.OnTouchListener() {
            // Finger position and view margins captured at ACTION_DOWN; every ACTION_MOVE offsets
            // from these.
            int startX = 0;
            int startY = 0;

            int layoutX = 0;
            int layoutY = 0;

            Boolean inMoving = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        inMoving = true;
                        if(inMoving){
                            startX = (int)event.getX();
                            startY = (int)event.getY();
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) localView.getLayoutParams();
                            layoutY = layoutParams.topMargin;
                            // Remembers where the preview was when the finger went down, so each
                            // move is measured from a fixed origin.
                            layoutX = layoutParams.leftMargin;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        inMoving = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(inMoving){
                            int distanceX = (int)event.getX()-startX;
                            int distanceY = (int)event.getY()-startY;
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) localView.getLayoutParams();
                            // The new margin is the margin at touch-down plus the finger offset.
                            // With layoutX 600 and a 40-pixel move right, leftMargin becomes 640.
                            localViewY = layoutY+distanceY;
                            localViewX = layoutX+distanceX;
                            layoutParams.leftMargin = localViewX;
                            layoutParams.topMargin = localViewY;
                            localView.setLayoutParams(layoutParams);
                        }
                        break;
                }
                // Consuming every event keeps ACTION_MOVE and ACTION_UP coming to this view for
                // the rest of the gesture.
                return true;
            }
        });
        return localView;
    }

    private  GLSurfaceView createRemoteView() {
        GLSurfaceView remoteVideoView    = new GLSurfaceView(this);
        FrameLayout video_layout = (FrameLayout) findViewById(R.id.video_layout);

        // The remote view fills the layout at index 0, behind the local preview at index 1.
        FrameLayout.LayoutParams remoteParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        remoteParams.topMargin = 0;
        remoteParams.leftMargin = 0;
        remoteVideoView.setZOrderMediaOverlay(false);
        video_layout.addView(remoteVideoView,0, remoteParams);
        return remoteVideoView;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed with a toast, so it never leaves the call. Home shows the toast but
        // returns false, and other keys get the default false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(this, "正在通话中..", Toast.LENGTH_LONG).show();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            Toast.makeText(this, "正在通话中..", Toast.LENGTH_LONG).show();
            return false;
        }
        else {
            return false;
        }
    }

    private void startRtcFunc(){
        // The three flags turn on audio, video and hardware video acceleration in WebRTC's Android
        // globals. This must run before the factory is created.
        boolean isInitialize= PeerConnectionFactory.initializeAndroidGlobals(this, true, true, true);
        Log.d(tag, "initializeAndroidGlobals " + isInitialize);

        peerConnectionFactory = new PeerConnectionFactory();
        // The capturer is also stored in capturerBase, a field of VideoBase.
        VideoCapturer videoCapturer = Utility.getVideoCapturer();
        capturerBase = videoCapturer;
        MediaConstraints videoConstraints = new MediaConstraints();
        videoSource = peerConnectionFactory.createVideoSource(videoCapturer,videoConstraints);
        String VIDEO_TRACK_ID = "abc";

        localVideoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);

        localVideoView = createLocalView();
        // setView binds VideoRendererGui to the local GL surface. createGui's 0, 0, 100, 100 are
        // percentages, so the renderer covers the whole view.
        VideoRendererGui.setView(localVideoView, new Runnable() {
            @Override
            public void run() {
            }
        });
        try {
            localRenderer = VideoRendererGui.createGui(0, 0, 100, 100,
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
            localVideoTrack.addRenderer(localRenderer);
        }catch (Exception e){
            Log.e(tag, e.toString());
            e.printStackTrace();
        }
        String LOCAL_MEDIA_STREAM_ID = "LOCAL_MEDIA_STREAM_ID";
        // One stream carries both the local video and audio tracks and is attached to the peer
        // connection at the end.
        MediaStream localMediaStream = peerConnectionFactory.createLocalMediaStream(LOCAL_MEDIA_STREAM_ID);
        localMediaStream.addTrack(localVideoTrack);

        localAudioSource = peerConnectionFactory.createAudioSource(getAudioConstraints());
        localAudioTrack = peerConnectionFactory.createAudioTrack("local_audio_track", localAudioSource);
        localMediaStream.addTrack(localAudioTrack);

        pcConstraints = new MediaConstraints();
        // OfferToReceiveAudio and OfferToReceiveVideo make the offer request remote media, and
        // DtlsSrtpKeyAgreement asks for DTLS-SRTP keying.
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        PeerConnection.Observer observer = new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.d(tag,  "onSignalingChange");
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d(tag,  "onIceConnectionChange");
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.d(tag, "onIceGatheringChange");
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.d(tag,  "onIceCandidate");
                JSONObject candidate = new JSONObject();
                try {
                    Log.d(tag, iceCandidate.sdp);
                    candidate.put("candidate",iceCandidate.sdp);
                    candidate.put("sdpMLineIndex",iceCandidate.sdpMLineIndex);
                    candidate.put("sdpMid",iceCandidate.sdpMid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // message is null before onCreate creates it and after onDestroy closes it;
                // candidates produced then are dropped.
                if(message != null){
                    message.sendData(candidate,otherId);
                }
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.d(tag,  "onAddStream");
                // The remote stream is passed to addRemoteStreamHD, because creating the remote
                // view must happen on the main thread.
                Message msg = Message.obtain();
                msg.obj = mediaStream;
                addRemoteStreamHD.sendMessage(msg);
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                Log.d(tag,  "onRemoveStream");
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                Log.d(tag,  "onDataChannel");
            }

            @Override
            public void onRenegotiationNeeded() {
                Log.d(tag, "onRenegotiationNeeded");
            }
        };
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        // A single ICE server, taken from Constants.turnServer, with a username and credential.
        iceServers.add(new PeerConnection.IceServer(Constants.turnServer, "TURN_USERNAME", "TURN_PASSWORD"));

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // ALL allows host, reflexive and relay candidates. BALANCED bundle policy groups media by
        // type.
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, pcConstraints, observer);
        // The local stream is attached before any offer is created, so the offer describes the
        // local audio and video tracks.
        peerConnection.addStream(localMediaStream);
    }
    private void setInCall(Boolean set){
        AsyncHttpClient client = new AsyncHttpClient();
        String path;
        // true posts to user/setInCall and false to user/resetInCall. Both carry selfUserId, and
        // the response is ignored either way.
        if(set){
            path   = new String(Constants.webContext+"user/setInCall");
        }else{
            path   = new String(Constants.webContext+"user/resetInCall");
        }
        RequestParams params = new RequestParams();
        // Integer.valueOf needs selfUserId to be numeric, which is why onCreate assigns it before
        // calling this method.
        params.put("id",Integer.valueOf(selfUserId));

        client.post(path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy");

        // Cancelling the timer stops further clock and charge ticks before the peer connection is
        // torn down.
        timer.cancel();
        // The peer connection is disposed before the video and audio sources and the factory that
        // created them.
        peerConnection.dispose();
        videoSource.dispose();
        localAudioSource.dispose();
        peerConnectionFactory.dispose();
        resetAudioMode();
        if(message != null){
            message.close();
            message = null;
        }
        // Tells the server this user has left the call, and clears the shared isInCall flag of the
        // websocket client.
        setInCall(false);
        AnWebSocketClient.isInCall = false;
        // Clearing the static reference stops the handlers and toasts from reaching this destroyed
        // activity through it.
        context = null;
    }

    /**
     * Looks up the other user's video price and, once it arrives, charges for the current minute
     * with requestChargeAsyn.
     */
    private  void getPriceAndCharge(){
        Log.d(tag, " getPrice userId " + otherUserId);
        AsyncHttpClient client  = new AsyncHttpClient();
        String path   = new String(Constants.webContext+"user/getVideoPrice");
        RequestParams params = new RequestParams();
        params.put("userId",otherUserId);
        final VideoOfferActivity activity = this;
        client.post(path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String data = new String(responseBody,"utf-8");
                    Log.d(tag, " getPrice onSuccess  " + data);
                    // The raw body text is stored as the price, and requestChargeAsyn parses it as
                    // an integer. Later ticks skip this lookup because price is no longer blank.
                    activity.price = data;
                    requestChargeAsyn();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure price stays blank, so the next per-minute tick tries the lookup
                // again.
                Log.d(tag, " getPrice onFailure ");
            }
        });
    }
    private  void requestChargeAsyn(){
        // Nothing is charged while price is blank or when it parses to zero or less.
        if(!Utility.isBlank(price)) {
            Integer priceInt = Integer.valueOf(price);
            Log.d(tag, " requestChargeAsyn price " + price);
            if(priceInt>0) {
                JSONObject param = new JSONObject();
                // The sender and receiver ids are the numeric parts of selfId and otherId, after
                // their first three characters.
                Integer userInteger = Integer.valueOf(selfId.substring(3));
                Integer otherInteger = Integer.valueOf(otherId.substring(3));
                try {
                    param.put("userId", userInteger.intValue());
                    param.put("toId", otherInteger.intValue());
                    param.put("type", "video");
                    param.put("price", price);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String data = param.toString();
                Log.e(tag, "data " + data);

                // The JSON payload is encrypted with the key read from storage under "aesKey". The
                // server receives the user id as a plain field and the charge details in data.
                String key = Utility.storageGet("aesKey");
                try {
                    data = AESCipher.encrypt(key, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(tag, "data " + data);

                String path = new String(Constants.webContext + "charging/transfer");
                Log.d(tag, " requestChargeAsyn " + path);
                RequestParams params = new RequestParams();
                params.put("id", userInteger);
                params.put("data", data);

                AsyncHttpClient client = new AsyncHttpClient();
                client.post(path, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String data = new String(responseBody);
                        Log.d(tag, " requestChargeAsyn onSuccess " + data);
                        try {
                            JSONObject jdata = new JSONObject(data);
                            // The reply must carry a boolean result and a numeric remaining. A
                            // JSONException from a missing field is only printed.
                            Boolean result = jdata.getBoolean("result");
                            Double remaining = jdata.getDouble("remaining");
                            if (result) {
                                // lessthan5Played makes the low-balance toast appear at most once
                                // while this activity exists, even if later charges also report
                                // 100 or less.
                                if (remaining <= 100 && !lessthan5Played) {
                                    lessthan5Played = true;
                                    Message m = Message.obtain();
                                    playLessthan5H.sendMessage(m);
                                }
                            } else {
                                //通话结束
                                Message msg = Message.obtain();
                                // A false result starts the insufficient-balance clip; the call
                                // ends only when that clip finishes.
                                playInsufficientH.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Log.d(tag, " requestChargeAsyn onFailure ");
                    }
                });
            }
        }
    }

    private Vibrator vibrator = null;
    /**
     * Fetches the vibrator service on first use and keeps it. Each message produces a 20 ms pulse.
     */
    public Handler vibrateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(vibrator ==null){
                vibrator = (   Vibrator)   getSystemService(Service.VIBRATOR_SERVICE);
            }
            vibrator.vibrate(20);
        }
    };

    private Boolean lessthan5Played = false;
    private MediaPlayer mediaPlayer = null;
    /**
     * Shows the low-balance toast through the static context on the main looper; any exception is
     * logged instead of thrown.
     */
    private Handler playLessthan5H = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Log.e(tag, "playLessthan5H");
                Toast.makeText(VideoOfferActivity.context, "您的余额已不多了", Toast.LENGTH_SHORT).show();
            }catch (Exception e){
                Log.e(tag, e.toString());
                e.printStackTrace();
            }
        }
    };
    private Handler playInsufficientH = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Log.e(tag, "playInsufficientH");
                mediaPlayer = new MediaPlayer();
                AssetFileDescriptor afd =  getAssets().openFd("audio/Insufficient.mp3");
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Plays the clip on the voice-call stream, the same audio path as the call itself.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The hangup runs only if the activity is visible when the clip ends. If
                        // it is hidden, completion does nothing.
                        if(isVisible) {
                            //send cmd
                            UdpMessage umsg = new UdpMessage();
                            umsg.setMessageType("videoHangup");
                            // The hangup message goes to the numeric id of the other user, so the
                            // remote side can close its call too.
                            umsg.setToId(Integer.valueOf(otherId.substring(3)));
                            AnWebSocketClient.sendMsg(umsg);
                            vibrateHandler.sendEmptyMessage(0);
                            Intent intent = new Intent(VideoOfferActivity.context, CallOverActivity.class);
                            intent.putExtra("reason", "通话结束,您的余额不足");
                            intent.putExtra("calltime", getCallTime());
                            context.startActivity(intent);

                            // The activity finishes through finishHD after CallOverActivity has
                            // been started with the reason and call time.
                            finishHD.sendEmptyMessage(0);
                        }
                    }
                });
                // prepare loads the asset synchronously, so start can play it right away.
                mediaPlayer.prepare();
                mediaPlayer.setLooping(false);
                mediaPlayer.start();
                Log.e(tag, "playInsufficientH mediaPlayer.start");
            }catch (Exception e){
                Log.e(tag, e.toString());
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs once per timer tick: it advances the call duration, refreshes the on-screen clock and
     * triggers the per-minute charge.
     */
    private Handler callTimeHD = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            callDuration++;
            TextView tv = (TextView)context.findViewById(R.id.callTime);
            tv.setText(getCallTime());
            // Charging fires when callDuration is 3, 63, 123 and so on: the third counted second,
            // then once every 60 counted seconds.
            if(callDuration%60 == 3){
                // charge once per minute
                if(Utility.isBlank(price)){
                    getPriceAndCharge();
                }else{
                    requestChargeAsyn();
                }
            }
        }
    };

    /**
     * Counts handled ticks, so it measures seconds while visible, not wall-clock time.
     */
    private long callDuration = 0;
    private Timer timer;
    private TimerTask timerTask;

    private void startTimer(){
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's own thread, so it only posts to callTimeHD. Ticks
                // while hidden are skipped, not queued.
                if(isVisible){
                    callTimeHD.sendEmptyMessage(0);
                }
            }
        };
        // The first tick comes after 2 seconds, then one every second until onDestroy cancels the
        // timer.
        timer.schedule(timerTask, 2000, 1000);
    }
    private String getCallTime (){
        String callTime;
        // A duration of 125 gives 2 minutes and 5 seconds, shown as "02:05". Minutes above 99
        // print with three digits.
        long callTimeMinute = callDuration/60;
        long callTimeSecond = callDuration%60;
        callTime = new StringBuilder().append(callTimeMinute>9?callTimeMinute:"0"+callTimeMinute).append(":").append(callTimeSecond>9?callTimeSecond:"0"+callTimeSecond).toString();
        return callTime;
    }

    /**
     * Handles the other side hanging up: a vibration, CallOverActivity with the hangup reason and
     * call time, then a finish through finishHD.
     */
    public void videoHangup() {
        vibrateHandler.sendEmptyMessage(0);
        Intent intent = new Intent(this, CallOverActivity.class);
        intent.putExtra("reason", "通话结束,对方已挂断");
        intent.putExtra("calltime", getCallTime());
        startActivity(intent);

        finishHD.sendEmptyMessage(0);
    }
    public void onHangup(View view) {
        //send cmd
        String toId = otherId.substring(3);
        // Sends a videoHangup message to the numeric id of the other user before showing the
        // call-over screen.
        AnWebSocketClient.sendMessage("videoHangup",toId);
        vibrateHandler.sendEmptyMessage(0);
        Intent intent = new Intent(this, CallOverActivity.class);
        intent.putExtra("reason", "通话结束,您已挂断");
        intent.putExtra("calltime", getCallTime());
        startActivity(intent);

        // This click handler already runs on the main thread, so it finishes directly instead of
        // through finishHD.
        finish();
    }
    private Handler finishHD = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Finishes through the static context, so it acts on the current call activity.
            context.finish();
        }
    };

    private void openSpeaker(){
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // Communication mode with the speakerphone on routes the call audio to the loudspeaker.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }
    private void resetAudioMode(){
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // Restores normal mode and turns the speakerphone off, reversing openSpeaker.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }
    private boolean mute = false;
    public void onMute(View view){
        // Each tap flips the state. Disabling the local audio track mutes the outgoing microphone
        // without touching the connection.
        mute = !mute;
        Log.e(tag, "video onMute");
        ImageButton imageButton = (ImageButton) findViewById(R.id.muteBtn);
        if(mute){
            TextView textView = (TextView) findViewById(R.id.muteText);
            textView.setText("已静音");
            imageButton.setImageResource(R.drawable.mute90b);
            localAudioTrack.setEnabled(false);
        }else{
            TextView textView = (TextView) findViewById(R.id.muteText);
            textView.setText("静音");
            imageButton.setImageResource(R.drawable.mute90);
            localAudioTrack.setEnabled(true);
        }
    }

    /**
     * Binds VideoRendererGui to the given GL view and creates a renderer covering all of it. It
     * returns null if createGui throws.
     */
    private VideoRenderer createRender(GLSurfaceView videoView){
        VideoRenderer videoRenderer = null;
        VideoRendererGui.setView(videoView, new Runnable() {
            @Override
            public void run() {
            }
        });
        try {
            videoRenderer = VideoRendererGui.createGui(0, 0, 100, 100,
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        }catch (Exception e){
            Log.e(tag, e.toString());
            e.printStackTrace();
        }
        return videoRenderer;
    }

    private boolean switchFlag = false;
    public void onSwitch(View view){
        // Does nothing until the remote video track has arrived in addRemoteStreamHD.
        if (remoteVideoTrack == null) {
            return;
        }
        switchFlag = !switchFlag;
        Log.e(tag, "video onSwitch");
        ImageButton imageButton = (ImageButton) findViewById(R.id.switchBtn);
        if(switchFlag){
            TextView textView = (TextView) findViewById(R.id.switchText);
            textView.setText("已切换");
            imageButton.setImageResource(R.drawable.switch90b);
            // Both tracks are detached from their renderers and both surfaces are removed, so the
            // views can be rebuilt with new GL contexts.
            localVideoTrack.removeRenderer(localRenderer);
            remoteVideoTrack.removeRenderer(remoteRenderer);
            FrameLayout video_layout = (FrameLayout) findViewById(R.id.video_layout);
            video_layout.removeView(localVideoView);
            video_layout.removeView(remoteVideoView);
            // The preview is rebuilt at the saved localViewX and localViewY, and the remote view
            // again fills the layout behind it.
            localVideoView = createLocalView();
            remoteVideoView = createRemoteView();
            remoteVideoView.setZOrderMediaOverlay(true);
            localVideoView.setZOrderOnTop(true);
            localRenderer = createRender(localVideoView);
            remoteRenderer = createRender(remoteVideoView);
            // In the switched state the local camera renders full screen and the remote video
            // renders in the small draggable preview.
            localVideoTrack.addRenderer(remoteRenderer);
            remoteVideoTrack.addRenderer(localRenderer);
        }else{
            TextView textView = (TextView) findViewById(R.id.switchText);
            textView.setText("切换");
            imageButton.setImageResource(R.drawable.switch90);
            localVideoTrack.removeRenderer(remoteRenderer);
            remoteVideoTrack.removeRenderer(localRenderer);
            FrameLayout video_layout = (FrameLayout) findViewById(R.id.video_layout);
            video_layout.removeView(localVideoView);
            video_layout.removeView(remoteVideoView);
            localVideoView = createLocalView();
            remoteVideoView = createRemoteView();
            remoteVideoView.setZOrderMediaOverlay(true);
            localVideoView.setZOrderOnTop(true);
            localRenderer = createRender(localVideoView);
            remoteRenderer = createRender(remoteVideoView);
            // Back in the normal state, each track renders into its own view again.
            localVideoTrack.addRenderer(localRenderer);
            remoteVideoTrack.addRenderer(remoteRenderer);
        }
    }

    /**
     * Builds the full-screen remote view on the main looper when the peer connection reports the
     * remote stream.
     */
    private  Handler addRemoteStreamHD = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MediaStream mediaStream = (MediaStream) msg.obj;
            // The remote surface goes in at index 0, behind the local preview added at index 1.
            remoteVideoView = createRemoteView();

            VideoRendererGui.setView(remoteVideoView, new Runnable() {
                @Override
                public void run() {
                }
            });
            try {
               remoteRenderer = VideoRendererGui.createGui(0, 0, 100, 100,
                        RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);

                // poll removes and returns the first video track of the stream, or null if it has
                // none, so the renderer is attached only when a track exists.
                remoteVideoTrack = mediaStream.videoTracks.poll();
                if (remoteVideoTrack != null) {
                   remoteVideoTrack.addRenderer(remoteRenderer);
                }
                remoteVideoView.setVisibility(View.VISIBLE);
            }catch (Exception e){
                Log.e(tag, e.toString());
                e.printStackTrace();
            }
            AudioTrack remoteAudioTrack = mediaStream.audioTracks.poll();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding the activity pauses the call clock and charge ticks, and blocks the
        // insufficient-balance hangup.
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }
}
