/*
 * Runs the answering side of a one-to-one WebRTC voice call, with a local web page as its screen.
 * onCreate reads the two peer ids from the intent, marks the user as in a call on the server,
 * loads the page, opens a MessageChannel, builds a PeerConnection carrying a local audio track,
 * starts a call-duration timer, routes audio to the earpiece and fetches a profit figure. Offers
 * and ICE candidates from the caller come in through the RtcAndroid callbacks and are posted to
 * Handlers, so the peer connection is driven from the main thread. The answer SDP and local
 * candidates go back to otherId through the MessageChannel. The page calls back through the
 * "activity" JavaScript bridge for hang-up, speaker and mute, and onDestroy releases the WebRTC
 * objects and clears the in-call state.
 */
package com.zallaren.dnicall.rtc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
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
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class AudioAnswerActivity extends AppCompatActivity implements RtcAndroid {

    private static final String tag = "Dni AudioAnswer";
    /**
     * Set by onResume and cleared by onPause; the timer only advances the shown duration while
     * this is true.
     */
    public static boolean isVisible = false;
    /**
     * Static reference to the latest instance, assigned in onCreate; finishHD finishes the
     * activity through it.
     */
    public static AudioAnswerActivity context;

    private ProgressWebView webView;
    private MessageChannel message;
    /**
     * Full peer ids from the intent. Their first three characters are a prefix that is cut off to
     * get the numeric user ids, which are later passed to Integer.valueOf.
     */
    private String selfId = "";
    private String otherId = "";
    public String selfUserId = "";
    public String otherUserId = "";
    private PeerConnection peerConnection;
    private PeerConnectionFactory peerConnectionFactory;
    private MediaConstraints pcConstraints;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private Timer timer;
    private TimerTask timerTask;

    /**
     * One observer serves setRemoteDescription, createAnswer and setLocalDescription. Only
     * createAnswer is called with it among the create methods, so onCreateSuccess here handles the
     * answer.
     */
    private SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // The answer is applied locally first, then sent to the caller as {type:"answer", sdp}
            // JSON.
            peerConnection.setLocalDescription(this, sessionDescription);
            JSONObject answer = new JSONObject();
            try {
                answer.put("type", "answer");
                answer.put("sdp", sessionDescription.description);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.sendData(answer, otherId);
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
     * Applies the caller's offer as the remote description, then asks for an answer. The offer
     * must be set first because an answer is built against it.
     */
    private Handler onVideoOfferHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SessionDescription sessionDescription = (SessionDescription) msg.obj;
            peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
            peerConnection.createAnswer(sdpObserver, pcConstraints);
        }
    };

    /**
     * Adds each remote candidate to the connection on the main thread, in the order the candidates
     * arrived.
     */
    private Handler addIceCandidateHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            IceCandidate iceCandidate = (IceCandidate) msg.obj;
            peerConnection.addIceCandidate(iceCandidate);
        }
    };

    private PeerConnection.Observer peerObserver = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(tag, "onSignalingChange");
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.d(tag, "onIceConnectionChange");
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.d(tag, "onIceGatheringChange");
        }

        // Each locally gathered candidate is sent at once with the field names of a browser
        // RTCIceCandidate, so the caller can add it while gathering goes on.
        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            Log.d(tag, "onIceCandidate");
            JSONObject candidate = new JSONObject();
            try {
                Log.d(tag, iceCandidate.sdp);
                candidate.put("candidate", iceCandidate.sdp);
                candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                candidate.put("sdpMid", iceCandidate.sdpMid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.sendData(candidate, otherId);

        }


        // Called on a WebRTC thread, so the stream is handed to the main-thread handler.
        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.d(tag, "onAddStream");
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
            Log.d(tag, "onRenegotiationNeeded");
        }

    };

    private Handler addRemoteStreamHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MediaStream mediaStream = (MediaStream) msg.obj;
            AudioTrack audioTrack = mediaStream.audioTracks.poll();
        }
    };

    private Vibrator vibrator = null;
    /**
     * Gives a 20 ms buzz. The Vibrator service is looked up on first use and then reused.
     */
    public Handler vibrateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (vibrator == null) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            vibrator.vibrate(20L);
        }
    };

    /**
     * Each tick adds one second and pushes the formatted time into the page's setCallTime
     * function.
     */
    private Handler callTimeHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            callDuration++;
            String callTime = getCallTime();
            // For example, callDuration 75 becomes "01:15", and the page loads
            // javascript:setCallTime('01:15').
            String calljs = "javascript:setCallTime('${callTime}')".replace("${callTime}", callTime);
            webView.loadUrl(calljs);
        }
    };

    /**
     * callStartTime is the wall-clock milliseconds when the timer starts; callDuration counts
     * seconds, one per shown tick.
     */
    private long callStartTime = 0;
    private long callDuration = 0;

    //完成设置挂断界面通知挂断界面finish
    private Handler finishHD = new Handler() {
        // Posting finish through this handler lets it run on the main thread after the current
        // bridge or handler call returns, once CallOverActivity has been started.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            context.finish();
        }
    };

    /**
     * JavascriptInterface methods run on a WebView background thread, so audio routing changes are
     * posted here and done on the main thread.
     */
    public Handler speakerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String msgObj = (String) msg.obj;

            if ("openSpeaker".equals(msgObj)) {
                openSpeaker();
            } else if ("closeSpeaker".equals(msgObj)) {
                closeSpeaker();
            }
        }
    };

    /**
     * Filled in asynchronously by getProfitBefore. It stays 0 if the request fails or has not
     * returned before the call ends.
     */
    private Float profileBefore = 0f;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the call over the lock screen, dismisses the keyguard and keeps the screen on for
        // the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_web);
        Intent i = this.getIntent();
        selfId = i.getStringExtra("selfId");
        otherId = i.getStringExtra("otherId");
        // Both extras must be present and at least three characters long; otherwise this line
        // throws and the activity fails to start.
        selfUserId = selfId.substring(3);
        otherUserId = otherId.substring(3);
        context = this;
        // Must come after selfUserId is set, since setInCall posts it as the id.
        setInCall(true);
        startWeb();
        // Asks for microphone and camera at runtime. The result is not waited for, so the peer
        // connection is built right after.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
        }, 200);
        // Must exist before startRtcFunc, because the answer and local candidates are sent through
        // it.
        message = new MessageChannel(this, selfId);
        startRtcFunc();
        startTimer();
        //默认听筒
        closeSpeaker();
        getProfitBefore();
    }

    private void startWeb() {
        webView = new ProgressWebView(this);
        // Exposes this activity to the page as window.activity, so the page can reach the
        // @JavascriptInterface methods.
        webView.addJavascriptInterface(this, "activity");
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.relativeLayout_web);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT);
        mainLayout.addView(webView, params);
        // The page gets the other party's numeric id as its userId query parameter.
        webView.loadUrl("file:///android_asset/web/html/voice.html?userId=" + otherId.substring(3));
    }

    @JavascriptInterface
    public String storageGet(String key) {
        String prefsName = "data";
        SharedPreferences settings = MyApplication.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String value = settings.getString(key, "");
        return value;
    }


    @Override
    public void createOffer() {

    }

    @Override
    public void onWsOpen() {
        AnWebSocketClient.sendMessage("voiceAccept", otherId.substring(3));
    }


    @Override
    public void onVideoAnswer(SessionDescription sessionDescription) {
    }

    @Override
    public void onVideoOffer(SessionDescription sessionDescription) {
        Message msg = Message.obtain();
        msg.obj = sessionDescription;
        onVideoOfferHD.sendMessage(msg);
    }

    @Override
    public void addIceCandidate(IceCandidate iceCandidate) {
        Message msg = Message.obtain();
        msg.obj = iceCandidate;
        addIceCandidateHD.sendMessage(msg);
    }

    private void startRtcFunc() {
        // Must run before the factory is built. The flags turn on the audio, video and video
        // hardware acceleration setup.
        boolean isInitialize = PeerConnectionFactory.initializeAndroidGlobals(this, true, true, true);
        Log.d(tag, "initializeAndroidGlobals " + isInitialize);

        peerConnectionFactory = new PeerConnectionFactory();

        final String LOCAL_MEDIA_STREAM_ID = "answer_media_stream";
        MediaStream mediaStream = peerConnectionFactory.createLocalMediaStream(LOCAL_MEDIA_STREAM_ID);

        audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
        localAudioTrack = peerConnectionFactory.createAudioTrack("local_audio_track", audioSource);
        mediaStream.addTrack(localAudioTrack);

        pcConstraints = new MediaConstraints();
        // Asks to receive both audio and video even though only local audio is sent; DTLS-SRTP key
        // agreement is requested as an optional constraint.
        pcConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        List<PeerConnection.IceServer> icelist = new ArrayList<>();
        // A single TURN server is configured. IceTransportsType.ALL still lets host and reflexive
        // candidates be used alongside relayed ones.
        icelist.add(new PeerConnection.IceServer(Constants.turnServer, "TURN_USERNAME", "TURN_PASSWORD"));

        PeerConnection.RTCConfiguration peerconfig = new PeerConnection.RTCConfiguration(icelist);
        peerconfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        peerconfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;

        peerConnection = peerConnectionFactory.createPeerConnection(peerconfig, pcConstraints, peerObserver);
        // The local stream is added before any offer arrives, so the answer includes the outgoing
        // audio track.
        peerConnection.addStream(mediaStream);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy");

        // Stops the ticks first, then disposes the connection before the audio source and the
        // factory that created them.
        timer.cancel();
        peerConnection.dispose();
        audioSource.dispose();
        peerConnectionFactory.dispose();
        message.close();
        // Returns audio to normal mode and clears the in-call state both on the server and in the
        // websocket client.
        resetAudioMode();
        setInCall(false);
        AnWebSocketClient.isInCall = false;
    }

    private void setInCall(Boolean set) {
        // Posts the numeric user id to setInCall when set is true, or to resetInCall when it is
        // false; the response is not used.
        AsyncHttpClient client = new AsyncHttpClient();
        String path = null;

        if (set) {
            path = new String(Constants.webContext + "user/setInCall");
        } else {
            path = new String(Constants.webContext + "user/resetInCall");
        }

        RequestParams params = new RequestParams();
        params.put("id", Integer.valueOf(selfUserId));
        client.post(path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }

    /**
     * The first tick comes after 2 s and then one every second. Ticks while the screen is hidden
     * are dropped, so callDuration counts only visible seconds.
     */
    private void startTimer() {
        callStartTime = System.currentTimeMillis();

        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                if (isVisible) {
                    callTimeHD.sendEmptyMessage(0);
                }
            }
        };
        timer.schedule(timerTask, 2000, 1000);

    }

    private String getCallTime() {
        // Minutes are not folded into hours. For example, 3725 s gives 62 and 5, so "62:05"; 9 s
        // gives "00:09".
        long callTimeMinute = callDuration / 60;
        long callTimeSecond = callDuration % 60;
        String callTime = (callTimeMinute > 9 ? callTimeMinute : "0" + callTimeMinute) + ":" + (callTimeSecond > 9 ? callTimeSecond : "0" + callTimeSecond);
        return callTime;
    }

    // 自然结束
    public void voiceHangup() {
        // Used when the other side ended the call, so no voiceHangup is sent. The same summary
        // extras as onHangUp are passed to CallOverActivity, with a reason saying the other party
        // hung up.
        vibrateHandler.sendEmptyMessage(0);

        Intent intent = new Intent(this, CallOverActivity.class);
        intent.putExtra("reason", "通话结束,对方已挂断");
        intent.putExtra("calltime", getCallTime());
        intent.putExtra("callDuration", callDuration);
        intent.putExtra("callStartTime", callStartTime);
        intent.putExtra("profileBefore", profileBefore);
        intent.putExtra("userInteger", Integer.valueOf(selfId.substring(3)));
        intent.putExtra("otherInteger", Integer.valueOf(otherId.substring(3)));
        startActivity(intent);
        finishHD.sendEmptyMessage(0);
    }

    // web点击挂断
    @JavascriptInterface
    public void onHangUp() {
        // Tells the peer over the websocket before opening the summary screen. The reason says
        // this user hung up.
        AnWebSocketClient.sendMessage("voiceHangup", otherId.substring(3));
        vibrateHandler.sendEmptyMessage(0);

        Intent intent = new Intent(this, CallOverActivity.class);
        intent.putExtra("reason", "通话结束,您已挂断");
        intent.putExtra("calltime", getCallTime());
        intent.putExtra("callDuration", callDuration);
        intent.putExtra("callStartTime", callStartTime);
        intent.putExtra("profileBefore", profileBefore);
        intent.putExtra("userInteger", Integer.valueOf(selfId.substring(3)));
        intent.putExtra("otherInteger", Integer.valueOf(otherId.substring(3)));
        startActivity(intent);
        finishHD.sendEmptyMessage(0);
    }

    @JavascriptInterface
    //扬声器
    public void onSpeaker(boolean speakerFlag) {
        Log.e(tag, "onSpeaker " + speakerFlag);
        // Only a flag string crosses to the main thread; the speaker handler picks the matching
        // routing.
        if (speakerFlag) {
            Message msg = Message.obtain();
            msg.obj = "openSpeaker";
            speakerHandler.sendMessage(msg);
        } else {
            Message msg = Message.obtain();
            msg.obj = "closeSpeaker";
            speakerHandler.sendMessage(msg);
        }
    }

    @JavascriptInterface
    //禁麦
    public void onMute(boolean muteFlag) {
        // Disabling the local track sends silence while the connection stays up. Calling again
        // with false turns the microphone back on.
        if (muteFlag) {
            localAudioTrack.setEnabled(false);
        } else {
            localAudioTrack.setEnabled(true);
        }
    }

    private void openSpeaker() {
        // Both speaker methods set MODE_IN_COMMUNICATION so that routing applies to a voice call;
        // only the speakerphone flag differs.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }

    private void closeSpeaker() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
    }

    private void resetAudioMode() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Undoes the communication mode on destroy, so other apps get normal audio routing back.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes Back so it cannot end the call. Other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //阻止返回键时activity销毁
            Toast.makeText(this, "正在通话中..", Toast.LENGTH_LONG).show();
            return true;
        } else {
            return false;
        }
    }

    private void getProfitBefore() {
        // Sends {"userId": n} encrypted with the stored AES key, along with the plain id, and
        // reads the response body as a float into profileBefore. If encryption throws, the plain
        // JSON is sent instead.
        Integer userInteger = Integer.valueOf(selfId.substring(3));

        AsyncHttpClient client = new AsyncHttpClient();
        JSONObject param = new JSONObject();
        try {
            param.put("userId", userInteger);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = param.toString();
        String key = Utility.storageGet("aesKey");
        try {
            data = AESCipher.encrypt(key, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String path = new String(Constants.webContext + "user/profit");
        Log.e(tag, "path=" + path);

        RequestParams params = new RequestParams();
        params.put("id", userInteger);
        params.put("data", data);
        client.post(path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
                String data = new String(bytes);
                profileBefore = Float.parseFloat(data);
                Log.e(tag, " getProfileBefore onSuccess " + data);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.e(tag, " getProfileBefore onFailure ");
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops the shown duration from advancing until onResume.
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

}
