/*
 * Hosts the app's bundled HTML pages in a stack of ProgressWebView instances inside one
 * FrameLayout, and exposes the activity itself to each page as "activity" (with JSObject as
 * "java") so page scripts can call the @JavascriptInterface methods below. Those bridge methods
 * run on the WebView's bridge thread, so most of them only post a Message to a Handler created
 * with the activity, which does the UI, media or dialog work on the main thread and reports back
 * by loading a "javascript:" URL into the current page. Navigation state is urlStack and
 * webViewStack kept in step (top entry is the visible page, mirrored in url and webView), plus
 * webViewStore, which caches popped views by URL for reuse. The static currentContext,
 * sendRequestTimer and isInRequest are shared with the call-signalling code, which reaches this
 * class through static methods such as userBusy and acceptCall. Login, payment, push registration,
 * recording and location each follow the same bridge-to-handler-to-callback route.
 */
package com.zallaren.dnicall;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.zallaren.dnicall.rtc.AudioOfferActivity;
import com.zallaren.dnicall.rtc.CallInviteActivity;
import com.zallaren.dnicall.rtc.CallRequestActivity;
import com.zallaren.dnicall.rtc.VideoBase;
import com.zallaren.dnicall.rtc.VideoOfferActivity;
import com.zallaren.dnicall.service.AnWebSocketClient;
import com.zallaren.dnicall.service.UDPMessageService;
import com.zallaren.dnicall.service.UdpMessage;
import com.zallaren.dnicall.util.DownloadUtils;
import com.zallaren.dnicall.util.PayResult;
import com.zallaren.dnicall.util.PhoneInfo;
import com.zallaren.dnicall.util.Rom;
import com.zallaren.dnicall.util.Utility;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends AppCompatActivity {
    private static String TAG = "DniAndroid WebActivity";
    private static String tag = "DniAndroid WebActivity";
    /**
     * Pending one-shot actions set by a page through setReload, setReloadFun and runJsAfterBack;
     * being static, they are consumed and reset to "" by whichever WebActivity instance next runs
     * onResume, not necessarily the one that set them.
     */
    private static String reload = "";
    private static String reloadFun = "";
    private static String jsfunc = null;
    /**
     * Message.what used by the payment thread when it posts the Alipay result to mHandler;
     * mHandler acts only on this value.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    public static Long lastSynTime = 0l;

    private static final String MI_APP_ID = "YOUR_MI_APP_ID";
    private static final String MI_APP_KEY = "YOUR_MI_APP_KEY";

    /**
     * Lets another object receive permission results, because onRequestPermissionsResult forwards
     * to the single permissionsResultListener field and does nothing else with the result.
     */
    interface onRequestPermissionsResultListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private static void showLog(String msg) {
        Log.e(tag, msg);
    }

    /**
     * Back-to-home guard: the first back press on home.html sets it and exitHandler clears it 2000
     * ms later, so only a second press inside that window leaves to the launcher.
     */
    private static boolean isExit = false;
    /**
     * True only between onResume (on the non-invite path) and onPause; runActivityMethod drops
     * requests while it is false.
     */
    public static boolean isVisible = false;
    /**
     * The instance most recently created or resumed; static entry points and several handlers
     * (backWebViewHD, refreshWebHD, the status-bar animation callback) act on this instance rather
     * than on the enclosing one.
     */
    public static WebActivity currentContext = null;

    /**
     * Reset to false by both login paths (qqLoginYL success and login) before a fresh WebActivity
     * is started.
     */
    public static boolean registerPushed = false;
    /**
     * Lazily created SDK clients shared by all instances; whichever of weixinlogin or wxPlayHD
     * runs first decides how api was created.
     */
    public static IWXAPI api = null;
    public static Tencent mTencent = null;

    /**
     * Set to this in onCreate; handlers, dialogs and intent builders use it as their Context.
     */
    public WebActivity context;
    /**
     * URL of the top page; navigation code keeps it equal to urlStack.peek() and other methods
     * match substrings such as "home.html" against it.
     */
    public String url;
    private IUiListener loginListener;
    private String nickname;
    private String sex;
    private String headimgurl;
    private String headimgBase64;
    /**
     * Filled in onActivityResult for request code 1 from a frame of the recorded video, then read
     * back by the page through the three getter methods.
     */
    private String videoThumbnail;
    private Integer videoThumbnailHeight;
    private Integer videoThumbnailWidth;
    /**
     * Taken from the "activityCurrentL" intent extra and forced to "" when absent, so
     * getActivityCurrentL never returns null.
     */
    private String activityCurrentL;

    public FrameLayout mainLayout;
    private ImageView loadingView;
    private View loadingProgress;

    public ProgressWebView webView;
    /**
     * Non-null only while a recording is in progress; startRecord ignores calls while it is set
     * and stopRecord clears it.
     */
    MediaRecorder mediaRecorder;
    String recordFile;

    /**
     * Captured from the display metrics in onCreate; widthPixels is both the width given to each
     * web view and the distance a popped view slides to the right.
     */
    public static Integer heightPixels;
    public static Integer widthPixels;

    private Handler handler;

    /**
     * Set by requestNew and cleared by requestCancel; while true, back presses on userPage.html or
     * message.html pages are swallowed with a toast.
     */
    public static Boolean isInRequest = false;

    /**
     * Repeating timer that resends the current call request every 1000 ms; requestCancel,
     * userBusy, refuseCall and acceptCall cancel and clear it, and requestNew cancels the previous
     * one before replacing it.
     */
    static Timer sendRequestTimer = null;
    /**
     * Bridge calls arrive off the main thread, so setVisibleJS only posts here and the decor view
     * is changed on the UI thread; the other *HD handlers below follow the same pattern.
     */
    private Handler setVisibleHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setVisible();
        }
    };

    /**
     * Reloads whichever view webView refers to when the message is handled, not when it was sent.
     */
    Handler reloadWebHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            webView.reload();
        }
    };

    Handler playSoundEffectHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            playSoundEffect();
        }
    };
    /**
     * Fetched on first use and reused for later click sounds.
     */
    AudioManager audioManager = null;

    private void playSoundEffect() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    /**
     * The single player behind playSoundHD: any previous clip is stopped and released before a new
     * one is created, so only one such sound plays at a time.
     */
    MediaPlayer soundPlayer = null;
    /**
     * msg.obj is a file name under assets/audio, e.g. "ding.mp3" opens "audio/ding.mp3"; if the
     * asset is missing, openFd throws inside the try, soundPlayer is left holding the new
     * unprepared player, and the next call releases it.
     */
    Handler playSoundHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                String sound = msg.obj.toString();
                if (soundPlayer != null) {
                    if (soundPlayer.isPlaying()) {
                        soundPlayer.stop();
                    }
                    soundPlayer.release();
                }
                soundPlayer = new MediaPlayer();
                AssetManager am = getAssets();
                AssetFileDescriptor afd = am.openFd("audio/" + sound);
                soundPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                // setDataSource has already taken the descriptor at this point, so the asset
                // handle can be closed before prepare.
                afd.close();
                soundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepare is synchronous and runs on the main thread, which is acceptable here
                // only because the source is a local asset.
                soundPlayer.prepare();
                soundPlayer.setLooping(false);
                soundPlayer.start();
                Log.e(tag, "playSound .start");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Handler playGiftSoundHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            playGiftSound(msg.obj.toString());
        }
    };
    /**
     * Kept separate from soundPlayer so a gift sound and a regular page sound can play at the same
     * time.
     */
    MediaPlayer giftMediaPlayer = null;

    private Handler setFullScreenHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setFullScreen();
        }
    };
    /**
     * Page-reported overlay states; onKeyDown checks them first and turns the back key into a
     * JavaScript call instead of navigation.
     */
    private Boolean fullScreenImageShow = false;
    private Boolean inEditIMGModel = false;

    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * Pops the top page when the page calls backWebView(arg); with fewer than two entries it
     * returns, so the root page is never removed this way. The stacks used are this instance's,
     * while webView and url are written onto currentContext. msg.obj "reload" reloads the revealed
     * page, any other non-empty value is called as a function name (for example "refresh" becomes
     * "javascript:refresh()"), and "" only navigates back. Unlike onKeyDown, the popped view is
     * not put into webViewStore.
     */
    Handler backWebViewHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (webViewStack.size() < 2) {
                    return;
                }
                urlStack.pop();
                ProgressWebView oldView = webViewStack.pop();
                String url = urlStack.peek();
                ProgressWebView currentw = webViewStack.peek();
                currentContext.webView = currentw;
                currentContext.url = url;
                if ("reload".equals(msg.obj.toString())) {
                    currentw.reload();
                } else if (!TextUtils.isEmpty(msg.obj.toString())) {
                    String call = "javascript:?()";
                    call = call.replace("?", msg.obj.toString());
                    currentw.loadUrl(call);
                }
                // Moves the popped view from x = 0 to x = widthPixels over 300 ms, with fillAfter
                // keeping it at the end position.
                Animation translateAnimation = new TranslateAnimation(0, widthPixels, 0, 0);
                translateAnimation.setDuration(300);
                oldView.setAnimation(translateAnimation);
                translateAnimation.setFillEnabled(true);
                translateAnimation.setFillAfter(true);
                translateAnimation.startNow();
                mainLayout.removeView(oldView);
            } catch (EmptyStackException e) {
            }
        }
    };
    /**
     * Pushes a page on top: a cached view from webViewStore is reused as is, keeping its loaded
     * content and scroll state without reloading, otherwise a new view gets both bridges and loads
     * the URL. Both stacks are pushed together, and the view is added last to the FrameLayout so
     * it draws above the previous page. The cache entry stays in webViewStore after reuse.
     */
    Handler newWebViewHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String pageUrl = msg.obj.toString();
            ProgressWebView newView = webViewStore.get(pageUrl);
            // A cached view that still has a parent is already in the layout, for example when the
            // same URL is already on the stack, and a view cannot be added to two parents, so a
            // fresh one is built.
            if (newView == null || newView.getParent() != null) {
                newView = new ProgressWebView(WebActivity.this);
                newView.addJavascriptInterface(JSObject.getInstance(WebActivity.this), "java");
                newView.addJavascriptInterface(WebActivity.this, "activity");
                newView.setVerticalScrollBarEnabled(false);
                newView.loadUrl(pageUrl);
            }
            urlStack.push(pageUrl);
            webViewStack.push(newView);
            webView = newView;
            url = pageUrl;
            mainLayout.addView(newView, new FrameLayout.LayoutParams(
                    widthPixels, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    };
    /**
     * Parallel stacks: the URL at each position belongs to the view at the same position, and
     * every push or pop in this class is done on both.
     */
    public Stack<String> urlStack = new Stack<String>();
    public Stack<ProgressWebView> webViewStack = new Stack<ProgressWebView>();
    /**
     * URL-keyed cache of views, filled on creation and by back navigation; because the map is
     * synchronized, bulk iteration must hold its lock, as clearMessageView does.
     */
    public Map<String, ProgressWebView> webViewStore = Collections.synchronizedMap(new HashMap());
    /**
     * Extra view for userPage.html created in onCreate; it is attached and detached again within
     * onCreate and afterwards held only in this field.
     */
    public ProgressWebView userPageTemp = null;

    /**
     * what carries the sound flag and obj the sender's user id. Each view on currentContext's
     * stack is matched against the current page: on home.html every home view is refreshed, and on
     * message.html only message views whose URL ends with "=" plus the sender id, so for sender
     * "42" a URL ending "userId=42" matches and one ending "userId=142" does not. Each match goes
     * to userMessageHandler, which calls onMessage() in that view and may play a notice; nothing
     * happens when the current page is neither kind.
     */
    Handler refreshWebHD = new Handler() {
        @Override
        public void handleMessage(Message msga) {
            super.handleMessage(msga);
            Log.d(tag, " refreshWeb ");
            Integer sound = msga.what;
            String fromUserId = (String) msga.obj;
            if (currentContext != null) {
                Iterator<ProgressWebView> it = currentContext.webViewStack.iterator();
                while (it.hasNext()) {
                    ProgressWebView view = it.next();
                    if (currentContext.url.indexOf("home.html") >= 0 && view.url.indexOf("home.html") >= 0) {
                        Message msg = Message.obtain();
                        msg.what = sound;
                        msg.obj = view;
                        currentContext.userMessageHandler.sendMessage(msg);
                        Log.d(tag, " refreshWeb home.html ");
                    }
                    if (currentContext.url.indexOf("message.html") >= 0
                            && view.url.indexOf("message.html") >= 0
                            && view.url.endsWith("=" + fromUserId)) {
                        Message msg = Message.obtain();
                        msg.what = sound;
                        msg.obj = view;
                        currentContext.userMessageHandler.sendMessage(msg);
                        Log.d(tag, " refreshWeb message.html ");
                    }
                }
            }
        }
    };

    /**
     * Set by the page while its photo viewer is open; back then calls exitPhotoSwiteView() instead
     * of navigating.
     */
    private Boolean inPhotoSwipe = false;

    /**
     * Looks up a no-argument method declared in WebActivity itself by the given name
     * (getDeclaredMethod does not see inherited ones) and invokes it on context. Lookup and
     * invocation failures are only printed, and the page is given no result.
     */
    private Handler runMethodHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String name = (String) msg.obj;
            if (name != null && !"".equals(name)) {
                Method method = null;
                try {
                    method = WebActivity.class.getDeclaredMethod(name);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                if (method != null) {
                    try {
                        method.invoke(context);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    };

    Handler setImagePickerMultiModeHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is the Boolean built in setImagePickerMultiModeJS.
            webView.setImagePickerMultiMode((Boolean) msg.obj);
        }
    };

    /**
     * Runs only when a non-blank userId is stored. The push provider is chosen by ROM: the HMS
     * agent on EMUI, the vivo PushClient when on vivo and isSupport() is true, and MiPushClient
     * otherwise. Only the vivo branch uploads its registration id from here.
     */
    public Handler registerPush = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e(tag, " registerPush ");
            String userId = MyApplication.getInstance().storageGet("userId");

            if (Utility.isNotBlank(userId)) {
                if (Rom.isEmui()) {
                    Log.e(tag, "使用华为推送");
                    initHuaweiPush();
                } else if (Rom.isVivo() && PushClient.getInstance(getApplicationContext())
                        .isSupport()) {
                    Log.e(tag, "使用vivo推送");
                    PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {
                        @Override
                        public void onStateChanged(int state) {
                            // A state of 0 means push was switched on; any other value is only
                            // logged.
                            if (state != 0) {
                                MyApplication.d(tag, "vivo打开push异常[" + state + "]");
                            } else {
                                MyApplication.d(tag, "vivo打开push成功");
                                String regId =
                                        PushClient.getInstance(getApplicationContext()).getRegId();
                                MyApplication.d(tag, " regid " + regId);
                                // userId is read again inside the callback, so the value stored at
                                // callback time is uploaded; Integer.valueOf throws if it is not
                                // numeric.
                                String userId = MyApplication.getInstance().storageGet("userId");
                                Message msg = Message.obtain();
                                msg.arg1 = Integer.valueOf(userId);
                                // uploadPush receives the user id in arg1 and {provider,
                                // registration id} in obj; logout sends the same shape with two
                                // empty strings.
                                msg.obj = new String[]{"vivo", regId};
                                MyApplication.getInstance().uploadPush.sendMessage(msg);
                                MyApplication.d(tag, "vivo upload pushId "+ regId);
                            }
                        }
                    });
                } else {
                    Log.e(tag, "使用小米推送");
                    MiPushClient.registerPush(MyApplication.getInstance(), MI_APP_ID, MI_APP_KEY);
                }
            }
        }
    };

    Handler wxLoginHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            weixinlogin();
        }
    };
    Handler QQloginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            QQlogin();
        }
    };
    /**
     * what selects the action: 1 start recording, 2 stop, 3 play the last recording, 4 stop
     * playback, matching the four *RecordJS bridge methods; other values are ignored.
     */
    Handler mediaRecordHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    startRecord();
                    break;
                case 2:
                    stopRecord();
                    break;
                case 3:
                    playRecord();
                    break;
                case 4:
                    stopPlayRecord();
                    break;
            }
        }
    };
    /**
     * Player for the last recording; stopPlayRecord releases it and sets it back to null.
     */
    MediaPlayer mPlayer = null;
    Handler getNativePhoneNumberHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PhoneInfo siminfo = new PhoneInfo(context);
            System.out.println("getProvidersName: " + siminfo.getProvidersName());
            System.out.println("getNativePhoneNumber: " + siminfo.getNativePhoneNumber());
            String phoneNumber = siminfo.getNativePhoneNumber();
            // The number is inserted between single quotes, so the page receives it as a string
            // argument of onNativePhoneNumber.
            String call = "javascript:onNativePhoneNumber('$r')";
            call = call.replace("$r", phoneNumber);
            webView.loadUrl(call);
        }
    };
    Handler goToStartSetHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            goToStartSet();
        }
    };
    Handler goToSetHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            goToSet();
        }
    };
    Handler setImagePickerCropHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the exact string "true" enables cropping; any other value disables it.
            webView.setImagePickerCrop("true".equals(msg.obj.toString()));
        }
    };
    Handler setImagePickerLimitHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            webView.setImagePickerLimit((Integer) msg.obj);
        }
    };

    /**
     * Notice players are created on first use and then reused, calling start again to replay the
     * same clip.
     */
    private MediaPlayer messageNotice = null;
    private MediaPlayer messageNotice2 = null;
    /**
     * what is the sound flag and obj the view to refresh, as sent by refreshWebHD.
     */
    public Handler userMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onUserMessage(msg.what, (ProgressWebView) msg.obj);
        }
    };
    /**
     * Loads the given URL, usually a "javascript:" call, into whatever view is current when the
     * message is handled; static call-state methods and clearMessageView in another instance use
     * it to reach a page from outside.
     */
    public Handler loadUrlHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String arg = (String) msg.obj;
            webView.loadUrl(arg);
        }
    };

    /**
     * msg.obj is {target user id, own user id, call type} as built in requestNew; both ids go
     * through Integer.valueOf, so a non-numeric id throws before any request is sent. The server
     * response is only logged.
     */
    Handler addRequestTotalHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String userId = ((String[]) msg.obj)[0];
            String fromId = ((String[]) msg.obj)[1];
            String callType = ((String[]) msg.obj)[2];
            Log.d(tag, " addRequestTotalHD ");
            AsyncHttpClient client = new AsyncHttpClient();
            String path = new String(Constants.webContext + "user/addRequestTotal");
            RequestParams params = new RequestParams();
            params.put("userId", Integer.valueOf(userId));
            params.put("fromId", Integer.valueOf(fromId));
            params.put("callType", callType);
            client.post(path, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d(tag, " addRequestTotalHD onFailure");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d(tag, " addRequestTotalHD onSuccess");
                }
            });
        }
    };

    Handler playSoundRequestSoundHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Log.d(tag, "playSoundRequestSound");
                // A new player is made for each ring, so overlapping requests each get their own
                // player; the delayed runnable below stops and releases it after 4000 ms whatever
                // the clip length.
                final MediaPlayer mediaPlayer = new MediaPlayer();
                AssetFileDescriptor afd = getAssets().openFd("audio/callrequest.aac");
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                afd.close();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.prepare();
                mediaPlayer.setLooping(false);
                mediaPlayer.start();
                Log.d(tag, "mediaPlayer.start");
                Handler stopHD = new Handler();
                stopHD.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                }, 4000);
            } catch (Exception e) {
                Log.d(tag, e.toString());
                e.printStackTrace();
            }
        }
    };
    /**
     * msg.obj is {message, title, positive label, negative label}; a blank label falls back to the
     * default text. The page learns the choice through confirmCallBack(true) or
     * confirmCallBack(false), run in the view that is current at click time; dismissing the dialog
     * without pressing a button calls neither.
     */
    private Handler confirmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final String[] args = (String[]) msg.obj;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(args[1]);
            builder.setMessage(args[0]);
            String b1 = "确定";
            if (Utility.isNotBlank(args[2])) {
                b1 = args[2];
            }
            builder.setPositiveButton(b1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            String call = "javascript:confirmCallBack(true)";
                            webView.loadUrl(call);
                        }
                    });
            String b2 = "取消";
            if (Utility.isNotBlank(args[3])) {
                b2 = args[3];
            }
            builder.setNegativeButton(b2,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String call = "javascript:confirmCallBack(false)";
                            webView.loadUrl(call);
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            super.handleMessage(msg);
        }
    };
    /**
     * msg.obj is {message, title}; the only button reports back through alertCallBack().
     */
    private Handler alertHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final String[] args = (String[]) msg.obj;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(args[1]);
            builder.setMessage(args[0]);
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String call = "javascript:alertCallBack()";
                            webView.loadUrl(call);
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            super.handleMessage(msg);
        }
    };
    private Handler toastHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String content = (String) msg.obj;
            Toast.makeText(context, content, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Walks the cache rather than the stack, so home.html views that are no longer on screen also
     * get onFollows().
     */
    private Handler troggleFollowHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Iterator<Map.Entry<String, ProgressWebView>> it = webViewStore.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ProgressWebView> entry = it.next();
                final ProgressWebView view = entry.getValue();
                if (view.url.indexOf("home.html") >= 0) {
                    String call = "javascript:onFollows()";
                    view.loadUrl(call);
                }
            }
        }
    };

    private Vibrator vibrator = null;
    /**
     * Fetches the vibrator once and buzzes for 20 ms on each message.
     */
    public Handler vibrateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (vibrator == null) {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }
            Log.d(tag, " vibrateHandler ");
            vibrator.vibrate(20);
        }
    };

    Animation anim = null;
    /**
     * The rotation is built on first use and reused: a linear, endlessly repeating 360° turn about
     * the image centre, 1500 ms per turn.
     */
    private Handler showProgressHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (rotate == null) {
                rotate = new RotateAnimation(0f, 360f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                LinearInterpolator lin = new LinearInterpolator();
                rotate.setInterpolator(lin);
                rotate.setDuration(1500);//设置动画持续周期
                rotate.setRepeatCount(-1);//设置重复次数
                rotate.setFillAfter(true);//动画执行完后是否停留在执行完的状态
                rotate.setStartOffset(10);//执行前的等待时间
            }
            loadingView.setAnimation(rotate);
            loadingView.setVisibility(View.VISIBLE);
        }
    };
    RotateAnimation rotate = null;
    /**
     * clearAnimation stops the endless rotation before the spinner is hidden, so it does not keep
     * running while gone.
     */
    private Handler hideProgressHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
    };
    /**
     * Single receiver for forwarded permission results; null means results are dropped.
     */
    public onRequestPermissionsResultListener permissionsResultListener = null;

    /**
     * GPS is preferred over network. A last known fix is reported at once if there is one, then
     * updates arrive at most every 5000 ms and after 100 m of movement. Repeat calls pass the same
     * listener, which the location manager treats as replacing the earlier registration. Without
     * location permission a SecurityException is turned into locationFailed.
     */
    Handler requestGPSHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LocationManager locationManager = (LocationManager) getSystemService(Context
                    .LOCATION_SERVICE);
            boolean GPS_PROVIDER_ENABLE = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean NETWORK_PROVIDER_ENABLE = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Both providers switched off in settings: the page gets locationFailed() and no
            // request is made.
            if (!GPS_PROVIDER_ENABLE && !NETWORK_PROVIDER_ENABLE) {
                locationFailed("no provider");
            } else {
                List<String> providerList = locationManager.getProviders(true);
                String provider;
                if (providerList.contains(LocationManager.GPS_PROVIDER)) {
                    provider = LocationManager.GPS_PROVIDER;
                } else if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
                    provider = LocationManager.NETWORK_PROVIDER;
                } else {
                    locationFailed("no provider");
                    return;
                }
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        showLocation(location);
                    }
                    locationManager.requestLocationUpdates(provider, 5000, 100, locationListener);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    locationFailed("no permission");
                }
            }

        }
    };
    /**
     * Only position changes are forwarded to the page; the listener is unregistered in onDestroy.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Finishes currentContext and opens the login selection page in a new task through the
     * application context, which requires FLAG_ACTIVITY_NEW_TASK because that context is not an
     * activity.
     */
    Handler logoutHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            currentContext.finish();
            Intent intent = new Intent(MyApplication.getContext(), WebActivity.class);
            String url = "file:///android_asset/web/html/loginSelect.html";
            intent.putExtra("url", url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getContext().startActivity(intent);
        }
    };

    /**
     * Creates the shared WeChat API on first use and sends the PayReq built in wxplay; the payment
     * outcome is not handled in this class.
     */
    Handler wxPlayHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final PayReq request = (PayReq) msg.obj;
            if (api == null) {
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

    /**
     * Checks first whether an app can handle the alipays scheme. PayTask.payV2 blocks until the
     * payment flow returns, so it runs on its own thread and hands the result map to mHandler with
     * SDK_PAY_FLAG. The thread reads the orderInfo field when it runs, not when the message was
     * posted.
     */
    Handler alipayHD = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean isInstalled = checkAliPayInstalled(context);

            if (!isInstalled) {
                Toast.makeText(WebActivity.this,
                        "没有安装支付宝，请选择其他支付方式", Toast.LENGTH_SHORT).show();
            } else {
                final Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(WebActivity.this);
                        Map<String, String> result = alipay.payV2(orderInfo, true);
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
     * Order string stored by aliplay and read by the payment thread.
     */
    private String orderInfo;

    public static boolean checkAliPayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    /**
     * Branches are tested in order, so a request code matched by an earlier branch never reaches
     * the numeric codes 1 to 3 below. The last group runs for RESULT_OK or ImagePicker's item
     * result: 1 builds a thumbnail of the recorded video at webView.fileUri, 2 passes a chosen
     * video's intent, 3 passes the picked images list. Anything else is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        Log.d(TAG, "requestCode=" + requestCode);
        Log.d(TAG, "resultCode=" + resultCode);
        // The login result is handed to loginListener, the listener set by QQlogin.
        if (requestCode == 11101) {
            // 登录结果回调
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        } else if (requestCode == ProgressWebView.REQUEST_VIDEOPICK_CODE) {
            // 视频选择
            if (resultCode == RESULT_OK) {
                webView.onVideoPickResult(data.getData());
            }
        } else if (requestCode == ProgressWebView.REQUEST_VIDEOCAMERA_CODE) {
            // 录制视频
            if (resultCode == RESULT_OK) {
                webView.onVideoCameraResult();
            }
        } else if (resultCode == RESULT_OK || resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            // 录制一个视频
            if (requestCode == 1) {
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(context, webView.fileUri);
                // The no-argument getFrameAtTime returns some representative frame; if none is
                // available, the previous thumbnail values stay in place.
                Bitmap bmap = media.getFrameAtTime();
                try {
                    media.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bmap != null) {
                    videoThumbnail = bitmapToBase64(bmap);
                    videoThumbnailHeight = bmap.getHeight();
                    videoThumbnailWidth = bmap.getWidth();
                    Log.e(tag, "TYPE_CAMERA_VIDEO base64 " + videoThumbnail.length());
                }
                webView.onActivityCallBack(true, false, null, null);
            }
            // 选择一个视频
            else if (requestCode == 2) {
                webView.onActivityCallBack(true, true, data, null);
            } else if (requestCode == 3) {
                if (data != null) {
                    // ImagePicker puts the chosen items under this extra key; a missing list or
                    // missing intent is reported with a toast instead.
                    ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                    if (images != null) {
                        Log.e(TAG, "images size = " + images.size());
                        webView.onActivityCallBack(false, false, null, images);
                    } else {
                        Toast.makeText(this, "uri 获取数据为空", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "data 获取数据为空", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Encodes the bitmap as a JPEG at quality 100 and then as Base64 with DEFAULT flags, which
     * wraps the output with line breaks; a null bitmap or an IOException gives null.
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
            // Closing a ByteArrayOutputStream a second time has no effect, so the finally block is
            // harmless after the close in the try.
            if (baos != null) {
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(tag, "onStart" + url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(tag, "onPause" + url);
        // From here runActivityMethod ignores requests until the activity resumes.
        isVisible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(tag, "onStop" + url);
    }

    @JavascriptInterface
    public void setReload(String value) {
        // Any non-blank value makes the next resumed instance reload its current view once.
        reload = value;
    }

    @JavascriptInterface
    public void setReloadFun(String funcName) {
        reloadFun = funcName;
    }
    @JavascriptInterface
    public void runJsAfterBack(String jsfunc) {
        // Stores a function name that the next resumed instance calls once, after the reload and
        // before reloadFun.
        this.jsfunc=jsfunc;
    }

    /**
     * With a call invite pending, it only opens CallInviteActivity from the stored invite
     * parameters and skips everything else, including isVisible and currentContext. Otherwise the
     * one-shot reload, jsfunc and reloadFun actions run and are cleared, this instance becomes
     * currentContext, and UDPMessageService is started again, which for a running service only
     * delivers another start request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(tag, "onResume " + url);
        if (AnWebSocketClient.isInInvite) {
            Log.d(tag, " .isInInvite " + AnWebSocketClient.isInInvite);
            Intent intent = new Intent(MyApplication.getContext(), CallInviteActivity.class);
            intent.putExtra("selfId", AnWebSocketClient.inviteParam.get("selfId"));
            intent.putExtra("otherId", AnWebSocketClient.inviteParam.get("otherId"));
            intent.putExtra("callType", AnWebSocketClient.inviteParam.get("callType"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getContext().startActivity(intent);
        } else {
            isVisible = true;
            if (Utility.isNotBlank(reload)) {
                webView.reload();
                Log.e(tag, "webView.reload " + url);
                reload = "";
            }
            // The function name replaces "onMessage" in the template, e.g. "refresh" gives
            // "javascript:refresh()".
            if (Utility.isNotBlank(jsfunc)) {
                String fireWebView = "javascript:onMessage()";
                fireWebView = fireWebView.replace("onMessage", jsfunc);
                webView.loadUrl(fireWebView);
                jsfunc = "";
            }
            if (Utility.isNotBlank(reloadFun)) {
                String fireWebView = "javascript:onMessage()";
                fireWebView = fireWebView.replace("onMessage", reloadFun);
                webView.loadUrl(fireWebView);
                reloadFun = "";
            }
            currentContext = this;
            if (Utility.isNotBlank(url)) {
                if (!url.endsWith("wallet.html") && !url.endsWith("profit.html")) {
                    if (url.endsWith("home.html")) {
                    }
                }
            }
            Intent intent = new Intent(context, UDPMessageService.class);
            startService(intent);
            // A file-chooser callback still set when the activity returns is completed with null
            // and dropped, so the page's file input is not left waiting for an answer.
            if (webView.mUploadMessage != null) {
                webView.mUploadMessage.onReceiveValue(null);
                webView.mUploadMessage = null;
            }
            if (webView.mUploadCallbackAboveL != null) {
                webView.mUploadCallbackAboveL.onReceiveValue(null);
                webView.mUploadCallbackAboveL = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy" + url);
        // Nulling the handler turns later runActivityMethod calls into no-ops, and the location
        // listener is removed so updates stop reaching this destroyed instance.
        runMethodHandler = null;
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    /**
     * Uses Window.setStatusBarColor, which exists only from API 21; the flags are set first
     * because the colour takes effect only when the window draws the system bar backgrounds
     * itself.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        Window window = context.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public void setStatusBarUpperAPI21() {
        Log.e(tag, "setStatusBarUpperAPI21 ");
        Window window = getWindow();
        // 设置透明状态栏,这样才能让 ContentView 向上
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
        View mChildView = mContentView.getChildAt(0);
        if (mChildView != null) {
            // 注意不是设置 ContentView 的 FitsSystemWindows, 而是 设置 ContentView
            // 的第一个子 View . 预留出系统 View 的空间.
            ViewCompat.setFitsSystemWindows(mChildView, false);
        }
    }

    @JavascriptInterface
    public void setVisibleJS() {
        setVisibleHD.sendEmptyMessage(0);
    }

    @JavascriptInterface
    public void reloadWebJS() {
        reloadWebHD.sendEmptyMessage(0);
    }

    /**
     * SYSTEM_UI_FLAG_VISIBLE is zero, so both branches clear every system UI flag and bring the
     * bars back after setFullScreen or immersive mode.
     */
    public void setVisible() {
        Log.e(tag, "setVisible ");
        if (url.indexOf("userPage.html") >= 0
                || url.indexOf("wallet.html") >= 0
                || url.indexOf("profit.html") >= 0) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @JavascriptInterface
    public void playSoundEffectJS() {
        playSoundEffectHD.sendEmptyMessage(0);
    }

    @JavascriptInterface
    public void playGiftSoundJS(String type) {
        Message m = Message.obtain();
        m.what = 0;
        m.obj = type;
        playGiftSoundHD.sendMessage(m);
    }

    @JavascriptInterface
    public void playSoundJS(String sound) {
        Message m = Message.obtain();
        m.what = 0;
        m.obj = sound;
        playSoundHD.sendMessage(m);
    }

    /**
     * "car", "plane" and "rocket" each pick their own clip, and any other value, including null,
     * plays gift2.mp3; the previous gift sound is stopped and released first.
     */
    private void playGiftSound(String type) {
        try {
            Log.e(tag, "playGiftSound ");
            if (giftMediaPlayer != null) {
                if (giftMediaPlayer.isPlaying()) {
                    giftMediaPlayer.stop();
                }
                giftMediaPlayer.release();
            }
            giftMediaPlayer = new MediaPlayer();
            AssetManager am = getAssets();
            AssetFileDescriptor afd;
            if ("car".equals(type)) {
                afd = am.openFd("audio/car.mp3");
            } else if ("plane".equals(type)) {
                afd = am.openFd("audio/plane.mp3");
            } else if ("rocket".equals(type)) {
                afd = am.openFd("audio/rocket.mp3");
            } else {
                afd = am.openFd("audio/gift2.mp3");
            }
            giftMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            giftMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            giftMediaPlayer.prepare();
            giftMediaPlayer.setLooping(false);
            giftMediaPlayer.start();
            Log.e(tag, "playGiftSound .start");
        } catch (Exception e) {
            Log.e(tag, e.toString());
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    @JavascriptInterface
    public Integer getVideoThumbnailHeight() {
        return videoThumbnailHeight;
    }

    @JavascriptInterface
    public Integer getVideoThumbnailWidth() {
        return videoThumbnailWidth;
    }

    /**
     * Queued only while this instance is visible and not destroyed; otherwise the request is
     * dropped silently. A page calls it with the name of a public no-argument method such as
     * "hideSystemUI".
     */
    @JavascriptInterface
    public void runActivityMethod(String methodName) {
        Log.e(tag, "runActivityMethod " + methodName + " :" + url);
        Message m = Message.obtain();
        if (runMethodHandler != null && isVisible) {
            m.obj = methodName;
            runMethodHandler.sendMessage(m);
        }
    }

    /**
     * With SYSTEM_UI_FLAG_IMMERSIVE, a swipe from the edge brings the bars back and clears these
     * flags, so the page has to request the mode again.
     */
    public void setImmersiveMode() {
        Log.e(tag, "setImmersiveMode ");
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    public void setHideNavigation() {
        Log.e(tag, "setHideNavigation ");
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @JavascriptInterface
    public void setFullScreenJS() {
        setFullScreenHD.sendEmptyMessage(0);
    }

    /**
     * Lays the content out behind a transparent status bar while keeping the bar itself visible.
     */
    public void setLayoutFullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        Window window = context.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public void setFullScreen() {
        Log.e(tag, "setFullScreen ");
        // The whole flag set is replaced, so a navigation-hiding flag set earlier is cleared here.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @JavascriptInterface
    public void fullScreenImageShow() {
        fullScreenImageShow = true;
    }

    @JavascriptInterface
    public void fullScreenImageHide() {
        fullScreenImageShow = false;
    }

    @JavascriptInterface
    public void setInEditIMGModel(String param) {
        if ("true".equals(param)) {
            inEditIMGModel = true;
            Log.d(tag, "set inEditIMGModel");
        } else {
            inEditIMGModel = false;
            Log.d(tag, "reset inEditIMGModel");
        }
    }

    /**
     * The second press within 2000 ms sends the user to the home screen; the activity is not
     * finished and stays in its task.
     */
    private void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次返回桌面", Toast.LENGTH_SHORT).show();
            exitHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }
    }

    @JavascriptInterface
    public void backWebView(String arg) {
        Message msg = Message.obtain();
        msg.obj = arg;
        msg.what = 0;
        backWebViewHD.sendMessage(msg);
    }

    /**
     * Only pages passing isAssetPage are opened; other URLs are ignored without a callback.
     */
    @JavascriptInterface
    public void newWebView(String pageUrl) {
        if (isAssetPage(pageUrl)) {
            Message msg = Message.obtain();
            msg.obj = pageUrl;
            newWebViewHD.sendMessage(msg);
        }
    }

    /**
     * Entry point for incoming messages: sound is the notice flag and fromUserId selects which
     * message page to refresh.
     */
    public void refreshWeb(Integer sound, String fromUserId) {
        Message msg = Message.obtain();
        msg.obj = fromUserId;
        msg.what = sound;
        refreshWebHD.sendMessage(msg);
    }

    @JavascriptInterface
    public void setInPhotoSwipe(String value) {
        if ("true".equals(value)) {
            inPhotoSwipe = true;
        } else {
            inPhotoSwipe = false;
        }
    }

    /**
     * Back is handled in priority order: full-screen image, image editing, pending call request on
     * a user or message page, photo viewer, home page (double press to leave), and finally popping
     * the page stack. Every branch except the stack fallback consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullScreenImageShow) {
                String call = "javascript:javaHideFullScreenImage()";
                webView.loadUrl(call);
                // Returns the flag itself, which is true here; the flag stays set until the page
                // calls fullScreenImageHide.
                return fullScreenImageShow;
            } else if (inEditIMGModel) {
                String call = "javascript:quitEditMIGModel()";
                webView.loadUrl(call);
                inEditIMGModel = false;
                return true;
            } else if (isInRequest
                    && (url.indexOf("userPage.html") >= 0 || url.indexOf("message.html") >= 0)) {
                nativeToast("正在邀请，请稍等");
                return true;
            } else if (inPhotoSwipe) {
                String call = "javascript:exitPhotoSwiteView()";
                webView.loadUrl(call);
                return true;
            } else {
                if (url.indexOf("home.html") >= 0) {
                    exit();
                    return true;
                } else {
                    // With a single non-home page left, e.g. the stack holds only
                    // loginSelect.html, the pop succeeds but peek throws EmptyStackException and
                    // default back handling runs, leaving both stacks emptied.
                    try {
                        String oldUrl = urlStack.pop();
                        url = urlStack.peek();
                        ProgressWebView oldw = webViewStack.pop();
                        ProgressWebView currentw = webViewStack.peek();
                        webView = currentw;
                        // A revealed message page is told to refresh its messages through
                        // onMessage().
                        if (currentw.url.indexOf("message.html") >= 0) {
                            String call = "javascript:onMessage()";
                            currentw.loadUrl(call);
                        }
                        Animation translateAnimation = new TranslateAnimation(0, widthPixels, 0, 0);
                        translateAnimation.setDuration(300);
                        oldw.setAnimation(translateAnimation);
                        translateAnimation.setFillEnabled(true);
                        translateAnimation.setFillAfter(true);
                        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                currentContext.setStatusBar();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        translateAnimation.startNow();
                        mainLayout.removeView(oldw);
                        // Popped views are cached by URL so a later newWebView for the same URL
                        // reuses them with their state; userPage.html views are not cached.
                        if (oldUrl.indexOf("userPage.html") < 0) {
                            webViewStore.put(oldUrl, oldw);
                        }
                        // Leaving a user page or a message page cancels any call request still
                        // being resent.
                        if (oldUrl.indexOf("userPage.html") >= 0
                                || oldUrl.indexOf("message.html") >= 0) {
                            requestCancel();
                        }
                        return true;
                    } catch (EmptyStackException e) {
                        return super.onKeyDown(keyCode, event);
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    public void showSystemUI() {
        // Without SYSTEM_UI_FLAG_IMMERSIVE, any user interaction clears these flags and brings the
        // bars back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(tag, "onRequestPermissionsResult " + requestCode);
        // Results reach only the registered listener; without one they are dropped.
        if (permissionsResultListener != null) {
            permissionsResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(tag, "onCreate");
        // Lets this window show over the lock screen and dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        context = this;
        currentContext = context;
        handler = new Handler();

        JSObject.setContext(context);
        setStatusBarColor(Color.BLACK);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // A missing URL or one that fails isAssetPage, such as an http page, falls back to
        // home.html; if a video call screen is open (VideoBase.context set), this instance
        // finishes at once.
        if (Utility.isBlank(url) || !isAssetPage(url)) {
            url = "file:///android_asset/web/html/home.html";
            if (VideoBase.context != null) {
                finish();
                return;
            }
        } else if (url.indexOf("message.html") > 0) {
            clearOtherMessageView();
            if (VideoBase.context != null
                    || AliLivePlayerActivity.currentContext != null
                    || AliLivePushActivity.currentContext != null) {
                finish();
                return;
            }
        }
        if (url.indexOf("home.html") >= 0) {
            MyApplication.updateDeviceInfo();
            Log.e(tag, " updateDeviceInfo ");

        }
        setStatusBar();

        nickname = intent.getStringExtra("nickname");
        sex = intent.getStringExtra("sex");
        headimgurl = intent.getStringExtra("headimgurl");
        activityCurrentL = intent.getStringExtra("activityCurrentL");
        if (activityCurrentL == null) {
            activityCurrentL = "";
        }
        setContentView(R.layout.activity_web);
        mainLayout = (FrameLayout) findViewById(R.id.linearLayout_web);
        webView = new ProgressWebView(this);
        webView.addJavascriptInterface(JSObject.getInstance(this), "java");
        webView.addJavascriptInterface(this, "activity");
        webView.setVerticalScrollBarEnabled(false);
        webView.loadUrl(url);
        // The stacks are recreated and seeded with this first page, so the root entry is the
        // starting URL.
        urlStack = new Stack<String>();
        urlStack.push(url);
        webViewStack = new Stack<ProgressWebView>();
        webViewStack.push(webView);
        webViewStore.put(url, webView);

        Resources resources = this.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;
        Log.d(tag, "widthPixels " + widthPixels);
        Log.d(tag, "heightPixels " + heightPixels);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                widthPixels, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = 0;
        params.leftMargin = 0;
        userPageTemp = new ProgressWebView(this);
        userPageTemp.addJavascriptInterface(JSObject.getInstance(currentContext), "java");
        userPageTemp.addJavascriptInterface(currentContext, "activity");
        userPageTemp.setVerticalScrollBarEnabled(false);
        userPageTemp.loadUrl("file:///android_asset/web/html/userPage.html");
        mainLayout.addView(userPageTemp, params);
        new Handler().postDelayed(new Runnable() {
            public void run() {
            }
        }, 2000);
        // userPageTemp is detached again within onCreate, before any frame is drawn, and the
        // delayed runnable above does nothing.
        mainLayout.removeView(userPageTemp);
        webView.setVisibility(View.VISIBLE);
        mainLayout.addView(webView, params);

        loadingView = (ImageView) findViewById(R.id.loadingView);
        loadingProgress = findViewById(R.id.loadingProgress);
        loadingView.setVisibility(View.INVISIBLE);

        Log.e(tag, " registerPush 1");
        // Push registration is started only by instances that open home.html.
        if (url.indexOf("home.html") >= 0) {
            Log.e(tag, " registerPush 2");
            registerPush.sendEmptyMessage(0);
        }
    }


    private static boolean isAssetPage(String pageUrl) {
        Uri uri = Uri.parse(pageUrl);
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null
                || !path.startsWith("/android_asset/web/")) {
            return false;
        }
        return !uri.getPathSegments().contains("..");
    }

    /**
     * Walks every registered activity whose key contains "WebActivity" and, except for this
     * instance (compared through toString), strips its message pages; the cast assumes such keys
     * always map to WebActivity objects.
     */
    private void clearOtherMessageView() {
        Log.d(tag, " clearOtherMessageView");
        Log.d(tag, toString());
        Iterator<Map.Entry<String, Activity>> it = MyApplication.allActivity.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Activity> entry = it.next();
            String name = entry.getKey();
            Activity activity = entry.getValue();
            if (name.indexOf("WebActivity") >= 0) {
                final WebActivity wactivity = (WebActivity) activity;
                if (!wactivity.toString().equals(toString())) {
                    Log.d(tag, wactivity.toString());
                    clearMessageView(wactivity);
                }else{
                    Log.d(tag, " equals ");
                }
            }
        }
    }

    /**
     * Message views are collected first and removed afterwards because the stacks are iterated
     * with fail-fast iterators. Each home view gets an onMessage() call 5000 ms later, delivered
     * through the other activity's loadUrlHD, so it runs in whatever view is current there at that
     * time. Stack.remove drops one matching entry per call. The activity's url and webView are
     * then reset to the new top, and the activity finishes if nothing is left.
     */
    private void clearMessageView(final WebActivity wactivity) {
        List<ProgressWebView> removeV = new ArrayList<ProgressWebView>();
        List<String> removeURL = new ArrayList<String>();
        for (ProgressWebView v : wactivity.webViewStack) {
            if (v.url.indexOf("message.html") >= 0) {
                removeV.add(v);
            } else if (v.url.indexOf("home.html") >= 0) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        Message msg = Message.obtain();
                        msg.obj = "javascript:onMessage()";
                        wactivity.loadUrlHD.sendMessage(msg);
                    }
                }, 5000);
            }
        }
        for (String v : wactivity.urlStack) {
            if (v.indexOf("message.html") >= 0) {
                removeURL.add(v);
            }
        }
        for (String r : removeURL) {
            wactivity.urlStack.remove(r);
        }
        for (ProgressWebView r : removeV) {
            wactivity.webViewStack.remove(r);
            wactivity.mainLayout.removeView(r);
        }
        // Iterating a synchronized map's key set requires holding the map's own lock; keys are
        // collected before removal for the same iterator reason.
        synchronized (wactivity.webViewStore) {
            List<String> removeKey = new ArrayList<String>();
            for (String key : wactivity.webViewStore.keySet()) {
                if (key.indexOf("message.html") >= 0) {
                    removeKey.add(key);
                }
            }
            for (String key : removeKey) {
                wactivity.webViewStore.remove(key);
            }
        }
        try {
            wactivity.url = wactivity.urlStack.peek();
            wactivity.webView = wactivity.webViewStack.peek();
        } catch (EmptyStackException e) {
            wactivity.finish();
        }
    }

    public void setStatusBar() {
    }

    /**
     * Handles the payment result from the payment thread on the main thread: success calls
     * reloadBalance() and then onPlaySuccess() in the current view, any other status calls
     * onPlayError(). Other message codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(WebActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        String call = "javascript:reloadBalance()";
                        webView.loadUrl(call);
                        call = "javascript:onPlaySuccess()";
                        webView.loadUrl(call);
                    } else {
                        Toast.makeText(WebActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        String call = "javascript:onPlayError()";
                        webView.loadUrl(call);
                    }
                    break;
                }

                default:
                    break;
            }
        }

        ;
    };

    /**
     * Fades the view from fully transparent to opaque over duration ms and keeps the final state;
     * a null view or a negative duration does nothing, while 0 shows it at once.
     */
    public void setShowAnimation(View view, int duration) {
        if (null == view) {
            return;
        }
        if (duration < 0) {
            return;
        }
        AlphaAnimation mShowAnimation = null;
        if (mShowAnimation != null) {
            mShowAnimation.cancel();
        }
        mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
        mShowAnimation.setDuration(duration);
        mShowAnimation.setFillAfter(true);
        view.startAnimation(mShowAnimation);
    }

    /**
     * getToken is requested after the connect callback whatever the connect result; the token
     * result code is only logged.
     */
    private static void initHuaweiPush() {
        // 使用HMSAgent连接华为服务
        HMSAgent.connect(currentContext, new ConnectHandler() {
            @Override
            public void onConnect(int rst) {
                Log.e(tag, "HMS connect end:" + rst);
                getToken();
            }
        });
    }

    private static void getToken() {
        Log.e(tag, "get token: begin");
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rst) {
                Log.e(tag, "onResult " + rst);
            }
        });
    }

    private void weixinlogin() {
        if (api == null) {
            // Created here with signature checking on, whereas wxPlayHD creates it with checking
            // off; the shared field keeps whichever is created first.
            api = WXAPIFactory.createWXAPI(MyApplication.getContext(), "YOUR_WX_APP_ID", true);
            // 将该app注册到微信
            api.registerApp("YOUR_WX_APP_ID");
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // Fixed state string sent with every authorization request.
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
    }

    @JavascriptInterface
    public void installNewApk(final String appUrl, final String apk) {
        // Posted to the main thread so DownloadUtils is constructed there, with currentContext,
        // the download URL and the file name.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new DownloadUtils(currentContext, appUrl, apk);
            }
        });
    }

    @JavascriptInterface
    public void qqLoginJs() {
        QQloginHandler.sendEmptyMessage(0);
        // The spinner stays up until the login listener hides it on error, cancel or a parse
        // failure.
        showProgress("");
    }

    @JavascriptInterface
    public void startRecordJS() {
        mediaRecordHD.sendEmptyMessage(1);
    }

    @JavascriptInterface
    public void playRecordJS() {
        mediaRecordHD.sendEmptyMessage(3);
    }

    @JavascriptInterface
    public void stopPlayRecordJS() {
        mediaRecordHD.sendEmptyMessage(4);
    }

    /**
     * Returns the fixed string "hello" right away, before the stop has run on the main thread, so
     * the recording may still be active when the page gets the value.
     */
    @JavascriptInterface
    public String stopRecordJS() {
        mediaRecordHD.sendEmptyMessage(2);
        return "hello";
    }

    /**
     * Each recording goes to a new <milliseconds>.aac file in the cache's "sounds" folder, written
     * as AAC in an ADTS stream, and recordFile is moved to it so playRecord always plays the
     * latest take. mediaRecorder stays non-null until stopRecord, even if prepare or start failed.
     */
    private void startRecord() {
        if (mediaRecorder == null) {
            Log.d(tag, "startRecord ");
            File dir = new File(currentContext.getCacheDir(), "sounds");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File soundFile = new File(dir, System.currentTimeMillis() + ".aac");
            if (!soundFile.exists()) {
                try {
                    soundFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(soundFile.getAbsolutePath());
            Log.d(tag, " soundFile " + soundFile.getAbsolutePath());
            recordFile = soundFile.getAbsolutePath();
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopPlayRecord() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Any earlier playback is released first; before the first recording recordFile is null and
     * setDataSource throws, which is caught. When playback completes, the page is told through
     * playRecordOver().
     */
    private void playRecord() {
        try {
            stopPlayRecord();
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(recordFile);//recordFile是录音的保存路径
            mPlayer.prepare();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    String call = "javascript:playRecordOver()";
                    webView.loadUrl(call);
                }
            });
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stop finalizes the file before release frees the recorder, so the order matters for a
     * playable file.
     */
    private void stopRecord() {
        if (mediaRecorder != null) {
            Log.d(tag, "stopRecord ");
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * The listener is kept in loginListener because the login result arrives through
     * onActivityResult, which hands it to Tencent.onActivityResultData.
     */
    private void QQlogin() {
        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", MyApplication.getContext());
        }
        Log.d(tag, "qq login");
        Log.d(tag, "mTencent  " + !mTencent.isSessionValid());
        loginListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                JSONObject jsonObject = (JSONObject) o;
                Log.d(tag, "qqlogin onComplete ");
                try {
                    // A missing key throws JSONException here, which hides the spinner and
                    // abandons the login; the token is stored only when all three values are
                    // non-empty, but qqLoginYL runs either way.
                    String token = jsonObject.getString("access_token");
                    String expires = jsonObject.getString("expires_in");
                    String openId = jsonObject.getString("openid");
                    if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                            && !TextUtils.isEmpty(openId)) {
                        mTencent.setAccessToken(token, expires);
                        mTencent.setOpenId(openId);
                    }
                    qqLoginYL(openId);
                } catch (Exception e) {
                    hideProgress();
                }

            }

            @Override
            public void onError(UiError uiError) {
                Log.d(tag, "qqlogin onError ");
                hideProgress();
            }

            @Override
            public void onCancel() {
                Log.d(tag, "qqlogin onCancel ");
                hideProgress();
            }
        };
        mTencent.login(this, "all", loginListener);
    }

    /**
     * Sends the open id to the server. On status "ok", the returned userId, userName and aesKey
     * are stored and a fresh WebActivity is started without a URL, so onCreate falls back to
     * home.html, and the current one finishes. Any other status leads to the registration route
     * through getQQUserInfo. A failed request is only logged.
     */
    private void qqLoginYL(final String qqId) {
        AsyncHttpClient client = new AsyncHttpClient();
        String path = new String(Constants.webContext + "login/qqlogin");
        RequestParams params = new RequestParams();
        params.put("qqId", qqId);
        client.post(path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(tag, " qqLoginYL onFailure ");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(tag, " qqLoginYL onSuccess ");
                String result = new String(responseBody);
                try {
                    JSONObject data = new JSONObject(result);
                    String status = data.getString("status");
                    if ("ok".equals(status)) {
                        String userId = data.getString("userId");
                        String userName = data.getString("userName");
                        String aesKey = data.getString("aesKey");
                        storageSet("userId", userId);
                        storageSet("userName", userName);
                        storageSet("aesKey", aesKey);
                        Log.d(tag, "login ok start webActivity home");
                        hideProgress();
                        registerPushed = false;
                        Intent intent = new Intent(currentContext, WebActivity.class);
                        currentContext.startActivity(intent);
                        currentContext.finish();
                    } else {
                        getQQUserInfo(qqId);
                        hideProgress();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs only with a valid session. It builds the registration page query from the profile, e.g.
     * qqId=X&province=A&city=B&nickname=N&sex=female, with province, city and nickname URL-encoded
     * as UTF-8 and qqId left as is. Gender "男" maps to "male" and anything else to "female".
     */
    private void getQQUserInfo(final String qqId) {
        if (mTencent != null && mTencent.isSessionValid()) {
            IUiListener listener = new IUiListener() {
                @Override
                public void onError(UiError error) {
                }

                @Override
                public void onComplete(Object response) {
                    try {
                        JSONObject jsonObject = (JSONObject) response;
                        Log.d(tag, "getQQUserInfo onComplete " + jsonObject.toString());
                        StringBuilder param = new StringBuilder("qqId=" + qqId);
                        String qqnickname = jsonObject.getString("nickname");
                        String qqgender = jsonObject.getString("gender");
                        String qqsex;
                        if ("男".equals(qqgender)) {
                            qqsex = "male";
                        } else {
                            qqsex = "female";
                        }
                        Intent intent = new Intent(currentContext, WebActivity.class);
                        param.append("&province=" + URLEncoder.encode(jsonObject.getString("province"), "utf-8"));
                        param.append("&city=" + URLEncoder.encode(jsonObject.getString("city"), "utf-8"));
                        param.append("&nickname=" + URLEncoder.encode(jsonObject.getString("nickname"), "utf-8"));
                        param.append("&sex=" + qqsex);
                        intent.putExtra("url", "file:///android_asset/web/html/regPage.html?" + param.toString());
                        intent.putExtra("nickname", qqnickname);
                        intent.putExtra("sex", qqsex);
                        currentContext.startActivity(intent);
                        currentContext.finish();
                    } catch (Exception e) {
                        Log.e(tag, e.toString());
                    }
                }

                @Override
                public void onCancel() {
                }
            };
            UserInfo mInfo = new UserInfo(this, mTencent.getQQToken());
            mInfo.getUserInfo(listener);
        }
    }

    /**
     * The profile request blocks, so it runs on a background thread; the result is only logged.
     */
    public void getUserInfoInThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject json = (JSONObject) mTencent.request("all", null, "GET");
                    Log.d(tag, "getUserInfoInThread " + json.toString());
                } catch (Exception e) {
                    Log.e(tag, e.toString());
                }
            }

            ;
        }.start();
    }

    @JavascriptInterface
    public void getNativePhoneNumber() {
        Log.d(tag, " getNativePhoneNumber ");
        getNativePhoneNumberHD.sendEmptyMessage(0);
    }

    @JavascriptInterface
    public void goToStartSetJS() {
        goToStartSetHD.sendEmptyMessage(0);
    }

    /**
     * Returns false when starting the component throws, for example when the target activity does
     * not exist on the device, which lets goToStartSet try a fallback screen.
     */
    private Boolean startComponent(ComponentName componentName) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the vendor-specific startup or background-launch management screen chosen by
     * Rom.getName(). EMUI tries two screens depending on whether the API level is at least 26 and
     * returns directly; VIVO launches the permission manager package and clears componentName so
     * the generic launch below is skipped. An unlisted ROM name does nothing.
     */
    private void goToStartSet() {
        String type = Rom.getName();
        ComponentName componentName = null;
        switch (type) {
            case "EMUI":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    componentName = new ComponentName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
                    if (!startComponent(componentName)) {
                        componentName = new ComponentName("com.huawei.systemmanager",
                                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                        startComponent(componentName);
                    }
                } else {
                    componentName = new ComponentName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                    if (!startComponent(componentName)) {
                        componentName = new ComponentName("com.huawei.systemmanager",
                                "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
                        startComponent(componentName);
                    }
                }
                return;
            case "FLYME":
                componentName = new ComponentName("com.meizu.safe",
                        "com.meizu.safe.permission.SmartBGActivity");
                break;
            case "MIUI":
                componentName = new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity");
                break;
            case "VIVO":
                componentName = ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity" +
                        ".BgStartUpManagerActivity");
                Intent it = context.getPackageManager().getLaunchIntentForPackage("com.vivo" +
                        ".permissionmanager");
                context.startActivity(it);
                componentName = null;
                break;
            case "OPPO":
                componentName = new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.startupapp.StartupAppListActivity");
                break;
            case "QIKU":
                componentName = new ComponentName("com.yulong.android.coolsafe",
                        "com.yulong.android.coolsafe.ui.activity.autorun.AutoRunListActivity");
                break;
            case "samsung":
                componentName = new ComponentName("com.samsung.android.sm",
                        "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
                break;
        }
        if (componentName != null) {
            try {
                Log.d(tag, componentName.toString());
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(componentName);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, e.getMessage());
            }
        }
    }

    @JavascriptInterface
    public void goToAppSetJS() {
        goToSetHD.sendEmptyMessage(0);
    }

    private void goToSet() {
        // Both branches open the system app-details settings screen for this package.
        if (Build.VERSION.SDK_INT >= 1) {
            Intent intent = new Intent()
                    .setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                    .setData(
                            Uri.fromParts("package",
                                    getApplicationContext().getPackageName(), null));
            startActivity(intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent()
                    .setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                    .setData(
                            Uri.fromParts("package",
                                    getApplicationContext().getPackageName(), null));
            startActivity(intent);
        }
    }

    @JavascriptInterface
    public String getHeadimgBase64() {
        return headimgBase64;
    }

    @JavascriptInterface
    public String getHeadimgurl() {
        return headimgurl;
    }

    @JavascriptInterface
    public String getNickname() {
        return nickname;
    }

    @JavascriptInterface
    public String getSex() {
        return sex;
    }

    @JavascriptInterface
    public void wxLoginJS() {
        wxLoginHD.sendEmptyMessage(0);
        showProgress("");
    }

    @JavascriptInterface
    public void setImagePickerCrop(String value) {
        Message msg = Message.obtain();
        msg.obj = value;
        setImagePickerCropHD.sendMessage(msg);
    }

    @JavascriptInterface
    public void setImagePickerMultiModeJS(String value) {
        Message m = Message.obtain();
        // Only the exact string "true" enables multi-select; anything else sends false.
        if ("true".equals(value)) {
            m.obj = true;
        } else {
            m.obj = false;
        }
        setImagePickerMultiModeHD.sendMessage(m);
    }

    @JavascriptInterface
    public void clipCopyJS(String text) {
        ClipboardManager myClipboard;
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData myClip;
        // Copies the text as a plain-text clip labelled "text", replacing the current clipboard
        // content.
        myClip = ClipData.newPlainText("text", text);
        myClipboard.setPrimaryClip(myClip);
    }

    @JavascriptInterface
    public String getActivityCurrentL() {
        return activityCurrentL;
    }

    @JavascriptInterface
    public void setImagePickerLimitJS(String limit) {
        Message m = Message.obtain();
        // Parses on the bridge thread, e.g. "9" becomes 9; a non-numeric value throws
        // NumberFormatException here and nothing is posted.
        m.obj = Integer.valueOf(limit);
        setImagePickerLimitHD.sendMessage(m);
    }

    /**
     * A positive sound value plays messageSoft.mp3 and zero or below plays msgnotify.mp3; each
     * player is prepared once and reused, and calling start again after a clip has completed
     * replays it from the beginning.
     */
    private void playMessageNotice(Integer sound) {
        try {
            Log.e(tag, "messageNotice " + sound);
            if (sound > 0) {
                if (messageNotice == null) {
                    messageNotice = new MediaPlayer();
                    AssetFileDescriptor afd = getAssets().openFd("audio/messageSoft.mp3");
                    messageNotice.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                    messageNotice.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    messageNotice.prepare();
                    messageNotice.start();
                } else {
                    messageNotice.start();
                }
            } else {
                if (messageNotice2 == null) {
                    messageNotice2 = new MediaPlayer();
                    AssetFileDescriptor afd = getAssets().openFd("audio/msgnotify.mp3");
                    messageNotice2.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                    messageNotice2.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    messageNotice2.prepare();
                    messageNotice2.start();
                } else {
                    messageNotice2.start();
                }
            }
            Log.e(tag, "messageNotice.start");
        } catch (Exception e) {
            Log.e(tag, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Always asks the view to refresh through onMessage(); a notice sound is played only when
     * sound is positive.
     */
    public void onUserMessage(final Integer sound, final ProgressWebView wv) {
        String call = "javascript:onMessage()";
        wv.loadUrl(call);
        if (sound > 0) {
            playMessageNotice(sound);
        }
    }

    @JavascriptInterface
    public void setWXStatus(String value) {
        if ("true".equals(value)) {
            // Only the exact string "true" sets the flag; any other value clears it.
            Constants.wxStatus = true;
        } else {
            Constants.wxStatus = false;
        }
    }

    /**
     * Called by the signalling side when the callee is busy: stops the request resend timer and
     * tells the current page through onUserBusy().
     */
    public static void userBusy() {
        if (sendRequestTimer != null) {
            sendRequestTimer.cancel();
            sendRequestTimer = null;
        }
        if (currentContext != null) {
            Message msg = Message.obtain();
            msg.obj = "javascript:onUserBusy()";
            currentContext.loadUrlHD.sendMessage(msg);
        }
    }

    /**
     * Same as userBusy, but the page is told through onRefuse().
     */
    public static void refuseCall() {
        if (sendRequestTimer != null) {
            sendRequestTimer.cancel();
            sendRequestTimer = null;
        }
        if (currentContext != null) {
            Message msg = Message.obtain();
            msg.obj = "javascript:onRefuse()";
            currentContext.loadUrlHD.sendMessage(msg);
        }
    }

    /**
     * Only notifies the page; the resend timer keeps running.
     */
    public static void requestReceived() {
        if (currentContext != null) {
            Message msg = Message.obtain();
            msg.obj = "javascript:requestReceived()";
            currentContext.loadUrlHD.sendMessage(msg);
        }
    }

    /**
     * Stops resending and opens the offer screen, from the current activity or, when none exists,
     * from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set. Both ids get an
     * "rtc" prefix, so selfId "42" becomes "rtc42"; "video" opens VideoOfferActivity and any other
     * type opens AudioOfferActivity.
     */
    public static void acceptCall(String callType, String selfId, String otherId) {
        if (sendRequestTimer != null) {
            sendRequestTimer.cancel();
            sendRequestTimer = null;
        }
        final Context startContext;
        if (currentContext != null) {
            startContext = currentContext;
        } else {
            startContext = MyApplication.getContext();
        }
        if (currentContext != null) {
            Message msg = Message.obtain();
            msg.obj = "javascript:onAccept()";
            currentContext.loadUrlHD.sendMessage(msg);
        }
        if ("video".equals(callType)) {
            Intent intent = new Intent(startContext, VideoOfferActivity.class);
            intent.putExtra("selfId", "rtc" + selfId);
            intent.putExtra("otherId", "rtc" + otherId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startContext.startActivity(intent);
        } else {
            Intent intent = new Intent(startContext, AudioOfferActivity.class);
            intent.putExtra("selfId", "rtc" + selfId);
            intent.putExtra("otherId", "rtc" + otherId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startContext.startActivity(intent);
        }
    }

    /**
     * Hands the link to any app registered for VIEW on it; when none is found, startActivity
     * throws ActivityNotFoundException.
     */
    @JavascriptInterface
    public void openWebJS(String link) {
        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Clears the back-key block and stops resending; it is also called natively when leaving a
     * user or message page.
     */
    @JavascriptInterface
    public void requestCancel() {
        isInRequest = false;
        if (sendRequestTimer != null) {
            sendRequestTimer.cancel();
            sendRequestTimer = null;
        }
    }

    /**
     * Builds one request message with a random id and type requestVideo or requestVoice, then
     * resends that same object every 1000 ms starting at once until one of the cancel paths stops
     * the timer. It also rings locally and reports the attempt through addRequestTotalHD;
     * Integer.valueOf throws on a non-numeric userId before the timer is set.
     */
    @JavascriptInterface
    public void requestNew(String userId, String type) {
        isInRequest = true;
        Random rand = new Random();
        final Integer sendMessageId = rand.nextInt();
        final UdpMessage umsg = new UdpMessage();
        if ("video".equals(type)) {
            umsg.setMessageType("requestVideo");
        } else {
            umsg.setMessageType("requestVoice");
        }
        umsg.setToId(Integer.valueOf(userId));
        umsg.setMessageId(sendMessageId);
        umsg.messageSendCount = 0;
        if (sendRequestTimer != null) {
            sendRequestTimer.cancel();
        }
        sendRequestTimer = new Timer();
        sendRequestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AnWebSocketClient.sendMsg(umsg);
            }
        }, 0, 1000);
        playSoundRequestSoundHD.sendEmptyMessage(0);
        Message msg = Message.obtain();
        msg.obj = new String[]{userId, storageGet("userId"), type};
        addRequestTotalHD.sendMessage(msg);
    }

    /**
     * Marks a call as in progress and hands the rest of the outgoing video call to
     * CallRequestActivity.
     */
    @JavascriptInterface
    public void requestVideo(String userId, String price) {
        Log.e(tag, "requestVideo:" + userId);
        String currentId = storageGet("userId");
        AnWebSocketClient.isInCall = true;
        Intent intent = new Intent(this, CallRequestActivity.class);
        intent.putExtra("selfId", currentId);
        intent.putExtra("otherId", userId);
        intent.putExtra("callType", "video");
        intent.putExtra("price", price);
        startActivity(intent);
    }

    /**
     * Sends a single JSON notice {type, userId, transfer:"true"} with no message id and no resend.
     */
    @JavascriptInterface
    public void sendMessage(String userId, String type) {
        JSONObject jobject = new JSONObject();
        try {
            jobject.put("type", type);
            jobject.put("userId", userId);
            jobject.put("transfer", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UdpMessage msg = new UdpMessage();
        msg.setMessage(jobject);
        msg.setToId(Integer.valueOf(userId));
        AnWebSocketClient.sendMsg(msg);
    }

    @JavascriptInterface
    public void nativeAlert(String msg, String title) {
        Message m = Message.obtain();
        m.obj = new String[]{msg, title};
        alertHandler.sendMessage(m);
    }

    @JavascriptInterface
    public void nativeConfirm(String msg, String title, String b1, String b2) {
        Message m = Message.obtain();
        m.obj = new String[]{msg, title, b1, b2};
        confirmHandler.sendMessage(m);
    }

    @JavascriptInterface
    public void vibrateJS() {
        Log.d(tag, " vibrateJS ");
        vibrateHandler.sendEmptyMessage(0);
    }

    @JavascriptInterface
    public void troggleFollow() {
        troggleFollowHD.sendEmptyMessage(0);
    }

    @JavascriptInterface
    public void nativeToast(String content) {
        Message msg = Message.obtain();
        msg.obj = content;
        toastHD.sendMessage(msg);
    }

    /**
     * "usermessage" is sent reliably: the id goes into userMessageNotConfirm and is sent at once,
     * then resent each second from 1 s onward until msg.confirmed is set or six resends have gone
     * out, seven sends in all. At 3000 ms, an id still present in the map counts as unanswered: it
     * is removed and a push titled "新消息" carrying the data goes to the user. Other types are sent
     * once.
     */
    @JavascriptInterface
    public void sendMessageWithData(final String userId, String type, final String data) {
        JSONObject jobject = new JSONObject();
        try {
            jobject.put("type", type);
            jobject.put("userId", userId);
            jobject.put("transfer", "true");
            jobject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("usermessage".equals(type)) {
            Random rand = new Random();
            final Integer messageId = rand.nextInt();
            AnWebSocketClient.userMessageNotConfirm.put(messageId, messageId);
            final UdpMessage msg = new UdpMessage();
            msg.setMessage(jobject);
            msg.setToId(Integer.valueOf(userId));
            msg.setMessageId(messageId);
            msg.messageSendCount = 0;
            AnWebSocketClient.sendMsg(msg);
            final Timer timer1 = new Timer();
            timer1.schedule(new TimerTask() {
                int messageSendCount = 0;

                @Override
                public void run() {
                    // messageSendCount counts resends from 0, so sends happen at 1 s through 6 s,
                    // and the run at 7 s sees 6 and cancels the timer.
                    if (messageSendCount > 5 || msg.confirmed) {
                        if (timer1 != null) {
                            timer1.cancel();
                        }
                    } else {
                        AnWebSocketClient.sendMsg(msg);
                        messageSendCount++;
                    }
                }
            }, 1000, 1000);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if (AnWebSocketClient.userMessageNotConfirm.get(messageId) == null) {
                        Log.d(tag, "message 已回复");
                    } else {
                        AnWebSocketClient.userMessageNotConfirm.remove(messageId);
                        Log.d(tag, "message 未回复 发送push");
                        final Message msg = Message.obtain();
                        msg.arg1 = Integer.valueOf(userId);
                        msg.obj = new String[]{"新消息", data};
                        MyApplication.getInstance().sendPush.sendMessage(msg);
                    }
                }
            }, 3000);
        } else {
            UdpMessage msg = new UdpMessage();
            msg.setMessage(jobject);
            msg.setToId(Integer.valueOf(userId));
            AnWebSocketClient.sendMsg(msg);
        }
    }

    @JavascriptInterface
    public void toLivePlayer(String liveId) {
        Intent intent = new Intent(this, AliLivePlayerActivity.class);
        intent.putExtra("liveId", liveId);
        startActivity(intent);
    }

    @JavascriptInterface
    public void toLivePushJS() {
        Intent intent = new Intent(this, AliLivePushActivity.class);
        startActivity(intent);
    }

    /**
     * Only shows the spinner; the text argument is not passed on.
     */
    @JavascriptInterface
    public void showProgress(String text) {
        Message msg = Message.obtain();
        msg.obj = text;
        showProgressHD.sendEmptyMessage(0);
    }

    @JavascriptInterface
    public String getWebContext() {
        return Constants.webContext;
    }

    @JavascriptInterface
    public String getCallPriceEnable() {
        return Constants.callPriceEnable;
    }

    @JavascriptInterface
    public void hideProgress() {
        hideProgressHD.sendEmptyMessage(0);
    }

    @JavascriptInterface
    public void requestGPS() {
        requestGPSHD.sendEmptyMessage(0);
    }

    /**
     * Writes the coordinates into the call template, e.g. latitude 31.2 and longitude 121.5 give
     * "javascript:showLocation(31.2,121.5)"; the template holds each placeholder only once.
     */
    private void showLocation(Location location) {
        Log.d(tag, " showLocation ");
        Log.d(tag, Double.valueOf(location.getLatitude()).toString());
        Log.d(tag, Double.valueOf(location.getLongitude()).toString());
        String call = "javascript:showLocation(lat,lng)";
        call = call.replace("lat", Double.valueOf(location.getLatitude()).toString());
        call = call.replace("lng", Double.valueOf(location.getLongitude()).toString());
        webView.loadUrl(call);
    }

    /**
     * The reason is only logged; the page receives locationFailed() with no arguments.
     */
    private void locationFailed(String reason) {
        Log.d(tag, " locationFailed " + reason);
        String call = "javascript:locationFailed()";
        webView.loadUrl(call);
    }

    /**
     * The result comes back through onRequestPermissionsResult and permissionsResultListener.
     */
    @JavascriptInterface
    public void requestGPSPermission() {
        Log.d(tag, "requestGPSPermission ");
        ActivityCompat.requestPermissions(this, GlobalVal.gpspermissions, GlobalVal.GPS_PERMISSION_CODE);
    }

    /**
     * requestPermissions returns at once, so the camera and microphone probes that follow run
     * before the user answers and succeed only if access was already granted. With no cameras,
     * open(-1) throws and is caught. "permission" is stored as "true" whatever the outcome.
     */
    @JavascriptInterface
    public void requestPermission() {
        Log.d(tag, "requestPermission begin ");
        Log.d(tag, "ActivityCompat requestPermissions ");
        ActivityCompat.requestPermissions(this, GlobalVal.permissions, 200);
        try {
            Log.d(tag, "Camera.open ");
            Camera.open(Camera.getNumberOfCameras() - 1).release();
            Log.d(tag, "Camera.open normal");
        } catch (Exception e) {
            Log.d(tag, "Camera.open Exception");
            e.printStackTrace();
        }
        try {
            Log.d(tag, "AudioRecord.open ");
            int audioBufferSize = AudioRecord
                    .getMinBufferSize(GlobalVal.audioFrequency, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    GlobalVal.audioFrequency, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, audioBufferSize);
            record.startRecording();
            record.stop();
            record.release();
            Log.d(tag, "AudioRecord.open normal");
        } catch (Exception e) {
            Log.d(tag, "AudioRecord.open Exception");
            e.printStackTrace();
        }
        storageSet("permission", "true");
        Log.d(tag, "requestPermission end ");
    }

    /**
     * The probe result is cached under "CameraRequest"; once it is "true" the camera is not probed
     * again, and the method returns true in every case.
     */
    @JavascriptInterface
    public boolean checkCameraPermission() {
        if ("true".equals(JSObject.getInstance().storageGet("CameraRequest"))) {
            Log.e(tag, "CameraRequest true");
        } else {
            Log.e(tag, "CameraRequest false");
            try {
                Camera c = Camera.open(Camera.getNumberOfCameras() - 1);
                Log.e(tag, "Camera permssion ok");
                c.release();
                JSObject.getInstance().storageSet("CameraRequest", "true");
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.e(tag, e1.getMessage());
                JSObject.getInstance().storageSet("CameraRequest", "false");
            }
        }
        return true;
    }

    /**
     * The flag is written before the probe, so the probe runs at most once while the key stays
     * "true", and an exception from it reaches the caller with the flag already set. Returns true
     * in every case.
     */
    @JavascriptInterface
    public boolean checkAudioPermission() {
        if ("true".equals(JSObject.getInstance().storageGet("AudioRequest"))) {
            Log.e(tag, "AudioRequest true");
        } else {
            Log.e(tag, "AudioRequest false");
            JSObject.getInstance().storageSet("AudioRequest", "true");
            int audioBufferSize = AudioRecord
                    .getMinBufferSize(GlobalVal.audioFrequency, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    GlobalVal.audioFrequency, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, audioBufferSize);
            record.startRecording();
            record.stop();
            record.release();
        }
        return true;
    }

    @JavascriptInterface
    public void uploadVideoEnable(boolean enable) {
        webView.uploadVideoEnable(enable);
    }

    @JavascriptInterface
    public void playMp4(String url) {
        Intent intent = new Intent(this, MP4PlayerActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @JavascriptInterface
    public void requestVoice(String userId, String price) {
        Log.e(tag, "requestVoice:" + userId);
        String currentId = storageGet("userId");
        AnWebSocketClient.isInCall = true;
        Intent intent = new Intent(this, CallRequestActivity.class);
        intent.putExtra("selfId", currentId);
        intent.putExtra("otherId", userId);
        intent.putExtra("callType", "audio");
        intent.putExtra("price", price);
        startActivity(intent);
    }


    /**
     * Goes through onBackPressed and not onKeyDown, so the page-stack handling there is skipped
     * and default back behaviour applies; as a public no-argument method it can be reached through
     * runActivityMethod.
     */
    public void backFinish() {
        Log.e(tag, "backFinish :" + url);
        onBackPressed();
    }

    /**
     * Reads from the application's "data" preferences, so every instance sees the same values; a
     * missing key gives "".
     */
    @JavascriptInterface
    public String storageGet(String key) {
        SharedPreferences setting = MyApplication.getInstance().getSharedPreferences("data",
                MODE_PRIVATE);
        String value = setting.getString(key, "");
        return value;
    }

    /**
     * commit writes synchronously before returning, so a following storageGet from any thread sees
     * the new value.
     */
    @JavascriptInterface
    public void storageSet(String key, String val) {
        SharedPreferences.Editor editor = MyApplication.getInstance()
                .getSharedPreferences("data", MODE_PRIVATE).edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * Uploads an empty provider and id for the user, then returns to the login selection page;
     * Integer.valueOf throws on a non-numeric userId before either step.
     */
    @JavascriptInterface
    public void logout(String userId) {
        Message msg = Message.obtain();
        msg.arg1 = Integer.valueOf(userId);
        msg.obj = new String[]{"", ""};
        MyApplication.getInstance().uploadPush.sendMessage(msg);
        logoutHD.sendEmptyMessage(0);
    }

    /**
     * Restarts the message service, then opens a fresh WebActivity without a URL, so it lands on
     * home.html and registers push, and finishes currentContext.
     */
    @JavascriptInterface
    public void login(String userId) {
        Intent intent = new Intent(context, UDPMessageService.class);
        startService(intent);
        Log.e(tag, "UDPMessageService syn");
        registerPushed = false;
        Intent intent2 = new Intent(context, WebActivity.class);
        context.startActivity(intent2);
        currentContext.finish();
    }

    @JavascriptInterface
    public void wxplay(String orderInfo) {
        try {
            Log.d(tag, " wxplay " + orderInfo);
            final JSONObject jsonObject = new JSONObject(orderInfo);
            Log.d(tag, " wxplay " + jsonObject.toString());
            // A return_code of "error" does nothing; a missing field throws JSONException, which
            // is only logged, and packageValue is always "Sign=WXPay".
            if (!"error".equals(jsonObject.getString("return_code"))) {
                PayReq request = new PayReq();
                request.appId = jsonObject.getString("appid");
                request.partnerId = jsonObject.getString("partnerid");
                request.prepayId = jsonObject.getString("prepayid");
                request.packageValue = "Sign=WXPay";
                request.nonceStr = jsonObject.getString("noncestr");
                request.timeStamp = jsonObject.getString("timestamp");
                request.sign = jsonObject.getString("sign");
                Message msg = Message.obtain();
                msg.obj = request;
                wxPlayHD.sendMessage(msg);
            }
        } catch (Exception e) {
            Log.e(tag, e.toString());
        }
    }

    @JavascriptInterface
    public void setUploadType(String type) {
        // Unrecognised values leave the current upload type unchanged.
        if ("imageonly".equals(type)) {
            webView.setUploadType(ProgressWebView.uploadTypeImageOnly);
        } else if ("videoonly".equals(type)) {
            webView.setUploadType(ProgressWebView.uploadTypeVideoOnly);
        } else if ("videoimage".equals(type)) {
            webView.setUploadType(ProgressWebView.uploadTypeVideoImage);
        }
    }

    @JavascriptInterface
    public void aliplay(String orderInfo) {
        // Stores the order on this instance and lets alipayHD start the payment thread, which
        // reads the field when it runs.
        this.orderInfo = orderInfo;
        alipayHD.sendEmptyMessage(0);
    }
}
