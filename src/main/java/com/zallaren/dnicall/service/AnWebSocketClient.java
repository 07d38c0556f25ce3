/*
 * Routes peer-to-peer call and chat signaling carried as JSON over a UDP service, and resends
 * outgoing messages until the peer confirms them. sendMsg registers each message under its id in
 * UdpMessageNotConfirm and sends it once at once through UDPMessageService. While messageSendCount
 * stays positive, it resends the message every second until a "udpMessageConfirm" reply marks it
 * confirmed. onUdpMessage answers every other message with such a reply, then dispatches on the
 * "type" field to the call, live or web activity that is currently visible, using their static
 * flags and contexts. Call state shared by these paths lives in the static isInCall, isInInvite
 * and inviteParam fields: an incoming request sets them and a matching cancel clears them.
 */
package com.zallaren.dnicall.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.zallaren.dnicall.AliLivePlayerActivity;
import com.zallaren.dnicall.AliLivePushActivity;
import com.zallaren.dnicall.Constants;
import com.zallaren.dnicall.LaunchScreenActivity;
import com.zallaren.dnicall.MyApplication;
import com.zallaren.dnicall.R;
import com.zallaren.dnicall.WebActivity;
import com.zallaren.dnicall.rtc.AudioAnswerActivity;
import com.zallaren.dnicall.rtc.AudioOfferActivity;
import com.zallaren.dnicall.rtc.CallInviteActivity;
import com.zallaren.dnicall.rtc.CallRequestActivity;
import com.zallaren.dnicall.rtc.VideoAnswerActivity;
import com.zallaren.dnicall.rtc.VideoBase;
import com.zallaren.dnicall.rtc.VideoOfferActivity;
import com.zallaren.dnicall.util.Utility;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance members in use; every method and field is static, so the state below is shared
 * process-wide.
 */
public class AnWebSocketClient {

    private static final String tag = "Dni AnWebSocketClient";
    private static AnWebSocketClient client = null;

    public static String lastMessage = null;

    /**
     * Reloaded from the stored "userId" at the start of every onUdpMessage call, then copied into
     * inviteParam and into the CallInviteActivity intent.
     */
    private static String loginUserId;

    public static boolean openFlag = false;
    /**
     * Keyed by user-message id; an incoming "usmReceived" removes the entry whose key is the
     * integer in its data field.
     */
    public static ConcurrentHashMap<Integer, Integer> userMessageNotConfirm = new ConcurrentHashMap<Integer, Integer>();
    /**
     * Outgoing messages waiting for a peer's "udpMessageConfirm", keyed by message id; sendMsg
     * inserts each message and the confirm handler in onUdpMessage removes it.
     */
    public static ConcurrentHashMap<Integer, UdpMessage> UdpMessageNotConfirm = new ConcurrentHashMap<Integer, UdpMessage>();

    /**
     * Integer.valueOf throws NumberFormatException when toId is null or not a decimal integer, so
     * nothing is sent in that case.
     */
    public static void sendMessage(String messagetype, String toId) {
        sendMessage(messagetype, Integer.valueOf(toId));
    }

    /**
     * Sets only a type and a recipient, so sendMsg assigns a random id and the retry count is
     * whatever UdpMessage starts with.
     */
    public static void sendMessage(String messagetype, Integer toId) {

        UdpMessage umsg = new UdpMessage();
        umsg.setMessageType(messagetype);
        umsg.setToId(toId);
        sendMsg(umsg);
    }


    public static void sendMsg(final UdpMessage msg) {

        Integer messageId = msg.getMessageId();

        // An id the caller already set is kept; otherwise a random int is drawn, which may be
        // negative, and stored back on the message so the peer's confirmation can name it.
        if (messageId == null) {

            Random rand = new Random();
            messageId = rand.nextInt();
            msg.setMessageId(messageId);
        }

        // Registered before the first send so that a fast confirmation can still find the message.
        UdpMessageNotConfirm.put(messageId, msg);


        // Example: with a count of 3 the message goes out now and again at about 1, 2 and 3
        // seconds unless confirmed. At the 4-second tick the count is 0, so the timer cancels
        // itself.
        if (msg.messageSendCount > 0) {

            msg.sendTimer = new Timer();


            msg.sendTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Once the confirm handler sets confirmed, the next tick takes the else branch
                    // and stops the timer instead of sending.
                    if (msg.messageSendCount > 0 && !msg.confirmed) {
                        Intent intent = new Intent(MyApplication.getInstance(), UDPMessageService.class);
                        intent.putExtra("message", msg.getMessage());
                        intent.putExtra("what", 2);
                        intent.putExtra("to", msg.getToId());
                        intent.putExtra("messageId", msg.getMessageId());

                        MyApplication.getInstance().startService(intent);


                        msg.messageSendCount--;

                    } else {
                        if (msg.sendTimer != null) {
                            msg.sendTimer.cancel();
                            msg.sendTimer = null;
                        }
                    }
                }
            }, 1000, 1000);
        }

        Log.e(tag, "sendMsg " + msg.getMessage());

        // The immediate first send happens whatever the retry count; UDPMessageService receives
        // the payload, recipient id and message id as intent extras.
        Intent intent = new Intent(MyApplication.getInstance(), UDPMessageService.class);
        intent.putExtra("message", msg.getMessage());
        intent.putExtra("what", 2);
        intent.putExtra("to", msg.getToId());
        intent.putExtra("messageId", msg.getMessageId());

        MyApplication.getInstance().startService(intent);


    }

    /**
     * Reads from the private "data" preferences; a missing key yields an empty string rather than
     * null.
     */
    private static String storageGet(String name) {
        SharedPreferences settings = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        return settings.getString(name, "");
    }


    /**
     * True while either live screen has a non-null static context.
     */
    private static boolean isInLive() {

        return AliLivePlayerActivity.currentContext != null || AliLivePushActivity.currentContext != null;


    }

    /**
     * Built from the visibility flags of the call screens plus WebActivity.isInRequest. The
     * request handler checks it together with the separate static isInCall field.
     */
    private static boolean isInCall() {

        return (CallInviteActivity.isVisible
                || CallRequestActivity.isVisible
                || WebActivity.isInRequest
                || AudioAnswerActivity.isVisible
                || AudioOfferActivity.isVisible
                || VideoAnswerActivity.isVisible
                || VideoOfferActivity.isVisible);


    }

    /**
     * messageId is the sender's id for this message and is echoed back in the acknowledgement. A
     * malformed payload or a missing key raises JSONException, which ends handling with only a
     * printed stack trace.
     */
    public static void onUdpMessage(String message, String fromId, Integer messageId) {

        Log.e(tag, "接收到消息：" + message);

        loginUserId = AnWebSocketClient.storageGet("userId");

        try {

            JSONObject jsonObject = new JSONObject(message);

            String type = jsonObject.getString("type");

            // Marks the pending message confirmed so that its retry timer stops at the next tick,
            // then drops it from the map; an unknown id only triggers a harmless remove.
            if ("udpMessageConfirm".equals(type)) {


                String confirmIdStr = jsonObject.getString("confirmId");
                Integer confirmId = Integer.valueOf(confirmIdStr);
                UdpMessage msg = UdpMessageNotConfirm.get(confirmId);

                if (msg != null) {

                    msg.confirmed = true;
                }

                UdpMessageNotConfirm.remove(confirmId);

            } else {

                // Every non-confirm message is acknowledged exactly once (count 0 means no
                // retries), with confirmId set to its own messageId, before it is dispatched.
                // messageId must be non-null here.
                UdpMessage confirmMsg = new UdpMessage();
                confirmMsg.setMessageType("udpMessageConfirm");
                confirmMsg.setMessage("confirmId", messageId.toString());
                confirmMsg.setToId(Integer.valueOf(fromId));
                confirmMsg.messageSendCount = 0;

                sendMsg(confirmMsg);

            }


            {




                // Dispatch runs for every type, including "udpMessageConfirm", which matches no
                // branch. "liveMsg" types go by suffix to the push or player screen's handler,
                // tagged with fromId, and are dropped when that screen is not open.
                if (type.startsWith("liveMsg") && type.endsWith("ToPush")) {


                    if (AliLivePushActivity.currentContext != null) {

                        jsonObject.put("fromId", fromId);

                        Message msg = Message.obtain();
                        msg.obj = jsonObject;
                        AliLivePushActivity.currentContext.msgHD.sendMessage(msg);
                    }
                } else if (type.startsWith("liveMsg") && type.endsWith("ToPlay")) {


                    if (AliLivePlayerActivity.currentContext != null) {

                        jsonObject.put("fromId", fromId);

                        Message msg = Message.obtain();
                        msg.obj = jsonObject;
                        AliLivePlayerActivity.currentContext.msgHD.sendMessage(msg);
                    }
                } else if ("requestReceived".equals(type) && CallRequestActivity.isVisible) {
                    // Branch order matters: while the request screen is visible, it takes the
                    // message only from its own peer, and the message never falls through to
                    // WebActivity.
                    if (Utility.equals(CallRequestActivity.context.otherId, fromId)) {
                        CallRequestActivity.context.requestReceived();
                    }
                } else if ("requestReceived".equals(type)) {

                    WebActivity.requestReceived();

                } else if ("gift".equals(type)) {

                    // A missing giftId throws and ends handling through the catch; the animation
                    // plays only when a video screen context exists.
                    String giftId = jsonObject.getString("giftId");

                    if (VideoBase.context != null) {

                        VideoBase.context.playGiftAnimateJS(giftId, "recviced");
                    }


                } else if ("requestVideo".equals(type) || "requestVoice".equals(type)) {

                    LaunchScreenActivity.startWebActivity = false;

                    // A request is accepted only when no call screen is visible, no live session
                    // is open, the isInCall field is clear and Constants.wxStatus is false;
                    // otherwise the caller gets "userbusy".
                    if (!isInCall() && !isInLive() && !isInCall && !Constants.wxStatus) {


                        // First tells the caller the request arrived, then sets isInCall so that a
                        // second request arriving meanwhile is answered busy.
                        UdpMessage umsg = new UdpMessage();
                        umsg.setMessageType("requestReceived");
                        umsg.setToId(Integer.valueOf(fromId));
                        sendMsg(umsg);

                        isInCall = true;

                        isInInvite = true;

                        // Stores the caller as otherId so that a later cancel can be matched to
                        // this invite.
                        inviteParam = new HashMap<>();

                        inviteParam.put("selfId", loginUserId);
                        inviteParam.put("otherId", fromId);

                        if ("requestVoice".equals(type)) {
                            inviteParam.put("callType", "audio");
                        }

                        if ("requestVideo".equals(type)) {
                            inviteParam.put("callType", "video");
                        }

                        // Wakes the screen and lifts the keyguard before the ring starts and the
                        // invite screen opens.
                        wakeUpAndUnlock();

                        Intent playIntent = new Intent(MyApplication.getContext(), PlaySoundService.class);
                        playIntent.putExtra("action", "playSound");
                        MyApplication.getContext().startService(playIntent);

                        Intent callIntent = new Intent(MyApplication.getContext(), CallInviteActivity.class);
                        // NEW_TASK is needed because the activity is started from an application
                        // context, not from an activity.
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        callIntent.putExtra("selfId", loginUserId);
                        callIntent.putExtra("otherId", fromId);

                        if ("requestVoice".equals(type)) {
                            callIntent.putExtra("callType", "audio");
                        }
                        if ("requestVideo".equals(type)) {
                            callIntent.putExtra("callType", "video");
                        }


                        MyApplication.getContext().startActivity(callIntent);

                        Log.d(tag, " start CallInviteActivity ");


                    } else {

                        UdpMessage umsg = new UdpMessage();
                        umsg.setMessageType("userbusy");
                        umsg.setToId(Integer.valueOf(fromId));
                        sendMsg(umsg);

                    }

                } else if (("voiceAccept".equals(type) || "videoAccept".equals(type)) && CallRequestActivity.isVisible) {
                    // As with requestReceived, a visible request screen takes an accept only from
                    // its own peer; otherwise WebActivity handles it, with the call type taken
                    // from the message type.
                    if (Utility.equals(CallRequestActivity.context.otherId, fromId)) {
                        CallRequestActivity.context.callAccept();
                    }
                } else if ("voiceAccept".equals(type)) {

                    WebActivity.acceptCall("audio", AnWebSocketClient.storageGet("userId"), fromId);

                } else if ("videoAccept".equals(type)) {

                    WebActivity.acceptCall("video", AnWebSocketClient.storageGet("userId"), fromId);

                } else if ("videoRefuse".equals(type) || "voiceRefuse".equals(type)) {

                    // A refusal goes to the request screen when it is visible and from its peer,
                    // and to WebActivity otherwise.
                    if (CallRequestActivity.isVisible) {

                        if (Utility.equals(CallRequestActivity.context.otherId, fromId)) {

                            CallRequestActivity.context.callRefuse();
                        }
                    } else {

                        WebActivity.refuseCall();
                    }
                } else if (("videoCancel".equals(type) || "voiceCancel".equals(type))
                        && inviteParam != null && Utility.equals(inviteParam.get("otherId"), fromId)) {

                    // Reached only when the cancel comes from the peer stored in inviteParam; it
                    // clears both call flags and stops the ring before closing the invite screen.
                    isInInvite = false;
                    isInCall = false;

                    Intent playIntent = new Intent(MyApplication.getContext(), PlaySoundService.class);
                    playIntent.putExtra("action", "stopSound");
                    MyApplication.getContext().startService(playIntent);

                    if (CallInviteActivity.isVisible) {


                        if (Utility.equals(CallInviteActivity.context.otherId, fromId)) {

                            CallInviteActivity.context.callCancel();
                        }
                    } else {


                        // If the invite screen is not yet visible, for example because
                        // startActivity has not finished bringing it up, a one-shot check after 3
                        // seconds cancels it if it is then showing the same peer; the timer
                        // cancels itself so its thread ends.
                        final Timer t = new Timer();

                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                if (CallInviteActivity.isVisible) {

                                    if (Utility.equals(CallInviteActivity.context.otherId, fromId)) {

                                        CallInviteActivity.context.callCancel();
                                    }
                                }
                                t.cancel();

                            }

                        }, 3000);


                    }
                } else if ("videoHangup".equals(type) || "voiceHangup".equals(type)) {

                    // Each of the four call screens is checked on its own and hung up only if it
                    // is visible and talking to this peer.
                    if (VideoAnswerActivity.isVisible && Utility.equals(VideoAnswerActivity.context.otherUserId, fromId)) {

                        VideoAnswerActivity.context.videoHangup();
                    }

                    if (VideoOfferActivity.isVisible && Utility.equals(VideoOfferActivity.context.otherUserId, fromId)) {

                        VideoOfferActivity.context.videoHangup();
                    }

                    if (AudioAnswerActivity.isVisible && Utility.equals(AudioAnswerActivity.context.otherUserId, fromId)) {

                        AudioAnswerActivity.context.voiceHangup();
                    }

                    if (AudioOfferActivity.isVisible && Utility.equals(AudioOfferActivity.context.otherUserId, fromId)) {

                        AudioOfferActivity.context.voiceHangup();
                    }

                } else if ("usmReceived".equals(type)) {

                    // data holds the id of an earlier user message; removing it from
                    // userMessageNotConfirm records that message as delivered.
                    Integer msgId = Integer.valueOf(jsonObject.getString("data"));
                    userMessageNotConfirm.remove(msgId);

                } else if ("usermessage".equals(type)) {

                    // Acknowledges the chat message with one "usmReceived" carrying this messageId
                    // as its data, with no retries.
                    UdpMessage umsg = new UdpMessage();
                    umsg.setMessageType("usmReceived");
                    umsg.setToId(Integer.valueOf(fromId));
                    umsg.setMessageData(messageId.toString());
                    umsg.messageSendCount = 0;
                    sendMsg(umsg);

                    // Example: the URL "…message.html?userId=42" and fromId "42" mean the chat
                    // with this sender is open, so the page refreshes with sound flag 1 and no
                    // notification is shown. Otherwise a tone plays, the page refreshes with flag
                    // 0 and a notification shows the data text.
                    if (WebActivity.currentContext != null && WebActivity.isVisible
                            && WebActivity.currentContext.url.indexOf("message.html") >= 0
                            && WebActivity.currentContext.url.endsWith("=" + fromId)) {

                        refreshWeb(1, fromId);

                    } else {

                        Intent playIntent = new Intent(MyApplication.getContext(), PlaySoundService.class);
                        playIntent.putExtra("action", "msgnotify");
                        MyApplication.getContext().startService(playIntent);

                        refreshWeb(0, fromId);

                        String content = jsonObject.getString("data");

                        pushNotify(content, fromId);


                    }

                } else if ("userbusy".equals(type) && CallRequestActivity.isVisible) {
                    if (Utility.equals(CallRequestActivity.context.otherId, fromId)) {
                        CallRequestActivity.context.userbusy();
                    }
                } else if ("userbusy".equals(type)) {

                    // Reports the request as received first, then reports busy 2 seconds later on
                    // a one-shot timer that cancels itself.
                    WebActivity.requestReceived();

                    final Timer t = new Timer();

                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            WebActivity.userBusy();
                            t.cancel();
                        }

                    }, 2000);
                }

            }


        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no WebActivity context exists.
     */
    private static void refreshWeb(Integer sound, String fromUserId) {


        if (WebActivity.currentContext != null) {

            WebActivity.currentContext.refreshWeb(sound, fromUserId);
        }
    }


    /**
     * The notification opens the custom-scheme view intent, with the sender's chat page as its url
     * extra. Notification id 0 is fixed, so each new message replaces the previous notification;
     * AUTO_CANCEL removes it when tapped.
     */
    private static void pushNotify(String content, String fromUserId) {

        NotificationManager manager = (NotificationManager) MyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(MyApplication.getContext());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dnicall://com.zallaren/web"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String url = "file:///android_asset/web/html/message.html" + "?userId=" + fromUserId;


        intent.putExtra("url", url);

        PendingIntent pintent = PendingIntent.getActivity(MyApplication.getContext(),

                100,
                intent,

                Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentTitle("新消息");
        builder.setContentText(content);


        builder.setContentIntent(pintent);
        builder.setSmallIcon(R.mipmap.logosmall);
        builder.setSound(null);
        builder.setPriority(Notification.PRIORITY_MAX);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        manager.notify(0, notification);


    }

    /**
     * Turns the screen on only when it is off, by briefly acquiring a bright wake lock with
     * ACQUIRE_CAUSES_WAKEUP. It then disables the keyguard whether or not the screen was on.
     */
    public static void wakeUpAndUnlock() {
        //获取电源管理器对象
        PowerManager pm = (PowerManager) MyApplication.getContext().getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();
        if (!screenOn) {
            //获取PowerManager.WakeLock对象,后面的参数|表示同时传入两个值,最后的是LogCat里用的Tag
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
            wl.acquire(10000); //点亮屏幕
            wl.release(); //任务结束后释放
        }

        KeyguardManager km = (KeyguardManager) MyApplication.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock("unLock");
        keyguardLock.disableKeyguard(); //解锁，邀请结束时恢复
    }

    /**
     * Holds the lock from the latest wakeUpAndUnlock call so that the keyguard can be re-enabled
     * later; each call replaces the previous object.
     */
    public static KeyguardManager.KeyguardLock keyguardLock = null;


    /**
     * Set when an incoming request starts ringing and cleared by a matching cancel.
     */
    public static Boolean isInInvite = false;
    public static Map<String, String> inviteParam = null;

    /**
     * While true, incoming call requests are answered "userbusy"; a cancel from the stored peer
     * clears it.
     */
    public static Boolean isInCall = false;
    public static Boolean isRequestCancel = false;
}
