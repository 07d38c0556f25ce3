/*
 * Runs the calling side of a one-to-one WebRTC voice call inside a WebView page and bills the
 * caller per minute. onCreate marks the user as in a call on the server, builds an audio-only peer
 * connection, starts a one-second timer and opens a MessageChannel for signaling. Offer, answer
 * and ICE candidates travel as JSON through that channel, and WebRTC callbacks are moved onto the
 * main thread through Handlers. Each timer tick updates the page's clock and, once a minute,
 * fetches the price and posts an encrypted charge. Every hangup path vibrates, opens
 * CallOverActivity with the elapsed time and finishes the activity.
 */
package com.zallaren.dnicall.rtc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zallaren.dnicall.CallOverActivity;
import com.zallaren.dnicall.Constants;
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

public class AudioOfferActivity extends AppCompatActivity implements RtcAndroid {

    String tag = "Dni AudioOffer";

    /**
     * Set to the running instance in onCreate; finishHD calls finish through it.
     */
    public static AudioOfferActivity context;
    private ProgressWebView webView;

    /**
     * 页面当前是否可见
     */
    public static boolean isVisible = false;

    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    private MediaConstraints pcConstraints;

    private AudioSource localAudioSource;

    private AudioTrack localAudioTrack;

    /**
     * Signaling channel for the peer, created last in onCreate; SDP and candidate JSON go through
     * it to otherId.
     */
    private MessageChannel message;

    /**
     * Full peer ids from the Intent; code here treats their first three characters as a prefix and
     * the rest as the numeric user id.
     */
    private String selfId = "";
    private String otherId = "";

    /**
     * Per-minute price as the raw server text; blank means it has not been fetched yet.
     */
    private String price = "";

    public String selfUserId = "";
    public String otherUserId = "";

    // ---------------------------------------------- 发起 Offer ----------------------------------------------

    private SdpObserver sdpObserver = new SdpObserver() {
        // Called only after createOffer; applies the offer locally, then sends it as
        // {"type":"offer","sdp":...} to the other peer.
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.d(tag,"onCreateSuccess sessionDescription");
            peerConnection.setLocalDescription(this, sessionDescription);

            JSONObject offer = new JSONObject();
            try {
                offer.put("type", "offer");
                offer.put("sdp", sessionDescription.description);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            message.sendData(offer,otherId);
        }

        // The same observer serves setLocalDescription and setRemoteDescription, so success or
        // failure from either only logs here.
        @Override
        public void onSetSuccess() {
            Log.d(tag,"onSetSuccess");
        }

        @Override
        public void onCreateFailure(String s) {
            Log.d(tag,"onCreateFailure");
        }

        @Override
        public void onSetFailure(String s) {
            Log.d(tag,"onSetFailure");
        }
    };

    /**
     * The Handlers below are created with the activity on the main thread, so work posted from
     * signaling, WebRTC or HTTP threads runs there in arrival order.
     */
    private Handler createOfferHD=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Log.d(tag, " createOffer ");
            peerConnection.createOffer(sdpObserver, pcConstraints);
        }
    };

    /**
     * Applies the peer's answer as the remote description after the local offer was set.
     */
    private Handler onVideoAnswerHD = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SessionDescription sessionDescription = (SessionDescription)msg.obj;
            peerConnection.setRemoteDescription(sdpObserver,sessionDescription);
        }
    };

    private Handler addIceCandidateHD = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IceCandidate iceCandidate = (IceCandidate)msg.obj;
            peerConnection.addIceCandidate(iceCandidate);
        }
    };

    /**
     * Takes the first audio track of the incoming stream off its queue.
     */
    private Handler addRemoteStreamHD = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MediaStream mediaStream = (MediaStream)msg.obj;
            AudioTrack remoteAudioTrack = mediaStream.audioTracks.poll();
        }
    };

    /**
     * Order matters: the user ids must be cut from the Intent extras before setInCall parses
     * selfUserId, and peerConnection exists before the MessageChannel that can trigger createOffer
     * or addIceCandidate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the call screen appear over the lock screen and keeps the display on while the call
        // lasts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_web);

        selfId = this.getIntent().getStringExtra("selfId");
        otherId = this.getIntent().getStringExtra("otherId");

        this.price = "";

        // Throws if an id is shorter than three characters; for example, an id "abc42" gives the
        // user id "42".
        this.selfUserId = selfId.substring(3);
        this.otherUserId = otherId.substring(3);

        this.context = this;

        // Asks for microphone and camera with request code 200.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                200);

        setInCall(true);

        startWeb();

        startRtcFunc();

        startTimer();

        message = new MessageChannel(this,selfId);

        // 默认关闭扬声器
        closeSpeaker();
    }

    /**
     * Hosts the call page full-screen and exposes this activity to its script as "activity", which
     * reaches onHangUp, onSpeaker and onMute.
     */
    private void startWeb() {

        webView = new ProgressWebView(this);
        webView.addJavascriptInterface(this, "activity");

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.relativeLayout_web);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.addView(webView, params);

        // The page gets the other user's id without its prefix as the userId query parameter.
        webView.loadUrl("file:///android_asset/web/html/voice.html?userId=" + otherId.substring(3));
    }

    @Override
    public void onWsOpen() {
    }

    /**
     * Called through the RtcAndroid interface, possibly off the main thread, so offer creation is
     * posted to createOfferHD.
     */
    @Override
    public void createOffer() {
        createOfferHD.sendEmptyMessage(0);
    }

    @Override
    public void onVideoOffer(SessionDescription sessionDescription) {

    }

    /**
     * The answer is handed to the main thread in a Message's obj field; addIceCandidate does the
     * same with candidates.
     */
    @Override
    public void onVideoAnswer(SessionDescription sessionDescription) {

        Message m = Message.obtain();
        m.obj = sessionDescription;
        onVideoAnswerHD.sendMessage(m);
    }

    @Override
    public void addIceCandidate(IceCandidate iceCandidate) {

        Message m = Message.obtain();
        m.obj = iceCandidate;
        addIceCandidateHD.sendMessage(m);
    }

    /**
     * Builds the local audio stream and the peer connection; onDestroy releases what is created
     * here.
     */
    private void startRtcFunc() {

        // The three flags turn on audio, video and hardware acceleration in the library's global
        // setup; the result is only logged.
        boolean isInitialize = PeerConnectionFactory.initializeAndroidGlobals(this, true, true, true);
        Log.d(tag, "initializeAndroidGlobals " + isInitialize);

        peerConnectionFactory = new PeerConnectionFactory();

        final String LOCAL_MEDIA_STREAM_ID = "LOCAL_MEDIA_STREAM_ID";
        MediaStream localMediaStream = peerConnectionFactory.createLocalMediaStream(LOCAL_MEDIA_STREAM_ID);

        MediaConstraints localAudioConstraints = new MediaConstraints();
        localAudioSource = peerConnectionFactory.createAudioSource(localAudioConstraints);

        final String LOCAL_AUDIO_TRACK_ID = "local_audio_track";
        localAudioTrack = peerConnectionFactory.createAudioTrack(LOCAL_AUDIO_TRACK_ID, localAudioSource);

        localMediaStream.addTrack(localAudioTrack);

        // These constraints serve both createPeerConnection and createOffer, so the offer asks to
        // receive audio and video, with DTLS-SRTP key agreement as an optional entry.
        pcConstraints = new MediaConstraints();
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair(
                "DtlsSrtpKeyAgreement", "true"));

        PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.d(tag, "onSignalingChange");
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {

            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d(tag, "onIceConnectionChange");
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.d(tag, "onIceGatheringChange");
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {

                Log.d(tag, "onIceCandidate");
                // Sends each local candidate as JSON with the keys candidate, sdpMLineIndex and
                // sdpMid.
                JSONObject json = new JSONObject();
                try {
                    Log.d(tag, iceCandidate.sdp);
                    json.put("candidate", iceCandidate.sdp);
                    json.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                    json.put("sdpMid", iceCandidate.sdpMid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                message.sendData(json, otherId);
            }

            // Runs on a WebRTC thread, so the stream is passed to addRemoteStreamHD.
            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.d(tag, "onAddStream");

                Message m = Message.obtain();
                m.obj = mediaStream;
                addRemoteStreamHD.sendMessage(m);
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

        // The only ICE server is the TURN entry from Constants.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(new PeerConnection.IceServer(Constants.turnServer, "TURN_USERNAME", "TURN_PASSWORD"));

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // ALL allows host, server-reflexive and relay candidates; BALANCED groups media by type
        // when bundling.
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, pcConstraints, pcObserver);

        // Adding the local stream before any offer is made puts its audio track in the first SDP.
        peerConnection.addStream(localMediaStream);

    }

    /**
     * Cancels the timer first so no tick reaches the page while teardown runs, then releases the
     * connection and source before the factory that made them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(tag, "onDestroy");

        timer.cancel();

        peerConnection.dispose();

        localAudioSource.dispose();

        peerConnectionFactory.dispose();

        message.close();

        resetAudioMode();

        setInCall(false);

        // Clears the socket client's in-call flag after the server was told to reset it.
        AnWebSocketClient.isInCall = false;
    }

    /**
     * Posts the numeric own id to setInCall when true or resetInCall when false; both replies are
     * ignored.
     */
    private void setInCall(Boolean set){

        AsyncHttpClient client = new AsyncHttpClient();
        String path;
        if(set) {
             path = new String(Constants.webContext + "user/setInCall");
        } else {
             path = new String(Constants.webContext + "user/resetInCall");
        }

        RequestParams params = new RequestParams();
        // Integer.valueOf throws NumberFormatException if the id part is not a number.
        params.put("id", Integer.valueOf(this.selfUserId));
        client.post(path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });

    }

    /**
     * Fetches the other user's audio price, stores the raw reply text as price and charges at
     * once; on failure price stays blank and the next minute's tick tries again.
     */
    private void getPriceAndCharge() {

        Log.d(tag, " getPrice userId " + otherUserId);

        AsyncHttpClient client = new AsyncHttpClient();
        String path = new String(Constants.webContext + "user/getAudioPrice");
        RequestParams params = new RequestParams();
        params.put("userId",otherUserId);
        final AudioOfferActivity activity = this;

        client.post(path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,Header[] headers, byte[] responseBody){

                try {
                    String data = new String(responseBody, "utf-8");

                    Log.d(tag, " getPrice onSuccess  " + data);

                    activity.price = data;

                    requestChargeAsyn();

                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                Log.d(tag, " getPrice onFailure ");
            }
        });
    }

    /**
     * Charges one minute at the stored price and acts on the balance in the reply.
     */
    private void requestChargeAsyn() {

        // Blank or zero prices skip billing: a price of "0" parses to 0 and returns here.
        if(Utility.isBlank(price)) return;

        Integer priceInt = Integer.valueOf(price);

        if(priceInt<=0) return;

        JSONObject param = new JSONObject();

        // Rebuilds both numeric ids from the full ids, like selfUserId and otherUserId.
        Integer userInteger = Integer.valueOf(selfId.substring(3));
        Integer otherInteger = Integer.valueOf(otherId.substring(3));

        try {
            param.put("userId", userInteger.intValue());
            param.put("toId", otherInteger.intValue());
            param.put("type", "audio");
            param.put("price", price);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = param.toString();
        Log.e(tag, "data " + data);

        // The JSON text is AES-encrypted with the key held in storage under "aesKey" before
        // sending.
        String key = Utility.storageGet("aesKey");
        try {
            data = AESCipher.encrypt(key, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(tag, "data " + data);

        String path = new String(Constants.webContext + "charging/transfer");

        Log.e(tag," requestChargeAsyn " + path);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The plain own id goes alongside the encrypted data.
        params.put("id", userInteger);
        params.put("data", data);
        client.post(path, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode,Header[] headers, byte[] responseBody){

                String data = new String(responseBody);

                Log.e(tag," requestChargeAsyn onSuccess " + data);

                try {

                    JSONObject jdata = new JSONObject(data);

                    // The reply must hold a boolean result and a numeric remaining; a missing key
                    // throws JSONException and the reply is only logged.
                    Boolean result = jdata.getBoolean("result");
                    Double remaining = jdata.getDouble("remaining");

                    // A remaining balance of 5 or less plays the warning once per activity,
                    // guarded by lessthan5Played.
                    if(result) {
                        if(remaining<=5&&!lessthan5Played) {
                            lessthan5Played = true;
                            Message m = Message.obtain();
                            playLessthan5H.sendMessage(m);
                        }
                    } else {
                        // 余额不足 语音提示余额不足 并 挂断
                        Message m = Message.obtain();
                        // A refused charge plays the low-balance clip, whose completion listener
                        // ends the call.
                        playInsufficientH.sendMessage(m);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                Log.e(tag," requestChargeAsyn onFailure ");
            }
        });
    }

    /**
     * Ends the call after the other side hung up: unlike onHangUp it sends no socket message, only
     * vibrates, shows CallOverActivity with the call time and finishes.
     */
    public void voiceHangup() {

        vibrateHandler.sendEmptyMessage(0);
        Intent intent = new Intent(AudioOfferActivity.this, CallOverActivity.class);
        intent.putExtra("reason", "通话结束,对方已挂断");
        intent.putExtra("calltime", getCallTime());
        AudioOfferActivity.this.startActivity(intent);

        finishHD.sendEmptyMessage(0);
    }

    /**
     * Consumes the back key with a toast and skips super, so back does not close the call screen;
     * other keys return false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Toast.makeText(AudioOfferActivity.this,"正在通话中..",Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * JS 调用挂断功能
     */
    @JavascriptInterface
    public void onHangUp(){
        // Tells the other user through the socket client first, then shows the same end screen as
        // voiceHangup with its own reason text.
        AnWebSocketClient.sendMessage("voiceHangup",otherId.substring(3));
        vibrateHandler.sendEmptyMessage(0);
        Intent intent = new Intent(AudioOfferActivity.this, CallOverActivity.class);
        intent.putExtra("reason", "通话结束,您已挂断");
        intent.putExtra("calltime", getCallTime());
        AudioOfferActivity.this.startActivity(intent);

        finishHD.sendEmptyMessage(0);
    }

    /**
     * Bridge methods run on a WebView thread, so the choice is posted to speakerHandler as a
     * command string.
     */
    @JavascriptInterface
    public void onSpeaker(boolean speakerFlag) {
        Log.e(tag, "onSpeaker " + speakerFlag);
        if (speakerFlag) {
            Message m = Message.obtain();
            m.obj = "openSpeaker";
            speakerHandler.sendMessage(m);

        } else {
            Message m = Message.obtain();
            m.obj = "closeSpeaker";
            speakerHandler.sendMessage(m);
        }
    }

    /**
     * Disables or enables the local track, which stops or resumes sending microphone audio without
     * renegotiating.
     */
    @JavascriptInterface
    public void onMute(boolean muteFlag) {
        if (muteFlag) {
            localAudioTrack.setEnabled(false);
        } else {
            localAudioTrack.setEnabled(true);
        }
    }

    /**
     * Both speaker methods keep MODE_IN_COMMUNICATION and only switch the speakerphone;
     * resetAudioMode restores MODE_NORMAL on destroy.
     */
    private void openSpeaker() {
        AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(true);
    }

    private void closeSpeaker() {
        AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(false);
    }

    private void resetAudioMode() {
        AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_NORMAL);
        audio.setSpeakerphoneOn(false);
    }

    /**
     * Fetched lazily on the first vibration and reused for later ones.
     */
    private Vibrator vibrator = null;
    /**
     * A 20 ms pulse that marks each hangup path.
     */
    public Handler vibrateHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (vibrator == null) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            vibrator.vibrate(20);
        };
    };

    private Handler finishHD = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AudioOfferActivity.context.finish();
        }
    };

    /**
     * Only the strings "openSpeaker" and "closeSpeaker" are acted on; any other obj is ignored.
     */
    public Handler speakerHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            String msgObj = (String) msg.obj;

            if("openSpeaker".equals(msgObj)) {

                openSpeaker();

            } else if("closeSpeaker".equals(msgObj)) {

                closeSpeaker();

            }
        }
    };

    /**
     * Keeps the low-balance warning to one play per call, even though charging repeats every
     * minute.
     */
    private Boolean lessthan5Played = false;
    private MediaPlayer mediaPlayer = null;

    /**
     * Each play builds a new MediaPlayer from an asset and stores it in mediaPlayer.
     */
    private Handler playLessthan5H = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                Log.e(tag, "playLessthan5H");
                mediaPlayer = new MediaPlayer();
                AssetFileDescriptor afd = getAssets().openFd("audio/lessthan5.mp3");
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Plays on the voice-call stream so the clip follows the current earpiece or
                // speaker routing.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.prepare();
                mediaPlayer.setLooping(false);
                mediaPlayer.start();
                Log.e(tag, "playLessthan5H mediaPlayer.start");
            } catch (Exception e) {
                Log.e(tag, e.toString());
                e.printStackTrace();
            }
        }
    };

    /**
     * Plays the insufficient-balance clip and ends the call only when the clip finishes.
     */
    private Handler playInsufficientH = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                Log.e(tag, "playInsufficientH");
                mediaPlayer = new MediaPlayer();
                AssetFileDescriptor afd = getAssets().openFd("audio/Insufficient.mp3");
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Sends "videoHangup" to the other user, then runs the same end-screen
                        // steps as onHangUp.
                        AnWebSocketClient.sendMessage("videoHangup", otherId.substring(3));

                        vibrateHandler.sendEmptyMessage(0);
                        Intent intent = new Intent(AudioOfferActivity.this, CallOverActivity.class);
                        intent.putExtra("reason", "通话结束,您的余额不足");
                        intent.putExtra("calltime", getCallTime());
                        AudioOfferActivity.this.startActivity(intent);

                        finishHD.sendEmptyMessage(0);
                    }
                });
                mediaPlayer.prepare();
                mediaPlayer.setLooping(false);
                mediaPlayer.start();
                Log.e(tag, "playInsufficientH mediaPlayer.start");
            } catch (Exception e) {
                Log.e(tag, e.toString());
                e.printStackTrace();
            }

        }
    };

    // ---------------------------------------------- 通话时间

    private Handler callTimeHD = new Handler() {
        // Runs once a second while the activity is resumed; callDuration counts only those ticks.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            callDuration++;

            String callTime = getCallTime();

            // browser show callTime
            String calljs = "javascript:setCallTime('${callTime}')".replace("${callTime}", callTime);
            // Passes the formatted time to the page's setCallTime function by loading a
            // javascript: URL.
            webView.loadUrl(calljs);

            //每自然分钟 计费一次
            if(callDuration%60 == 3){

                // Fires at 3, 63, 123... seconds, so the first charge lands three seconds in and
                // later ones once a minute; the first pass fetches the price.
                if(Utility.isBlank(price)){
                    getPriceAndCharge();
                } else {
                    requestChargeAsyn();
                }
            }
        }
    };

    /**
     * Elapsed call seconds, advanced only by callTimeHD.
     */
    private long callDuration = 0;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * First run after 2000 ms, then every 1000 ms on the Timer's own thread; ticks are posted only
     * while isVisible, which onResume and onPause switch.
     */
    private void startTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (isVisible) {
                    callTimeHD.sendEmptyMessage(0);
                }
            }
        };
        timer.schedule(timerTask, 2000, 1000);
    }

    /**
     * Splits callDuration into zero-padded minutes and seconds: 125 gives "02:05" and 600 gives
     * "10:00".
     */
    private String getCallTime() {
        long callTimeMinute = callDuration / 60;
        long callTimeSecond = callDuration % 60;

        // Padding stops at two digits, so 6000 seconds shows as "100:00".
        return (callTimeMinute > 9 ? callTimeMinute : "0" + callTimeMinute)
                + ":"
                + (callTimeSecond > 9 ? callTimeSecond : "0"
                + callTimeSecond);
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
}
