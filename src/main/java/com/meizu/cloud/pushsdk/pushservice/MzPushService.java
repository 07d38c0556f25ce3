/*
 * Runs an Android service that starts a push connection stack for the device id in its start
 * intent, and turns each notification from that stack into a message for PushMessageHelper. The
 * device id is volatile because onStartCommand writes it while onNotify, a StackManager callback,
 * reads it. Stack start and stop are posted to the shared schedule rather than run inline, so they
 * run on that schedule's looper thread.
 */
package com.meizu.cloud.pushsdk.pushservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.pushservice.message.ExtraParser;
import com.meizu.cloud.pushsdk.pushservice.message.PushMessageHelper;
import com.meizu.push.common.log.Logger;
import com.meizu.push.common.log.config.LogConfigBuilder;
import com.meizu.push.common.async.ScheduleManager;
import com.meizu.push.stack.StackManager;
import com.meizu.push.stack.proto.wire.NotifyBody;

public class MzPushService extends Service implements StackManager.Callback{
    private volatile String deviceId = "";
    private StackManager stackManager;
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only by start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The log path includes the host package name, so each app that hosts this service writes
        // to its own folder.
        Logger.init(LogConfigBuilder.create(this)
                .setPath("pushSdk/mzService/" + getPackageName()).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            // Each non-null intent replaces deviceId, and a missing extra sets it to null.
            deviceId = intent.getStringExtra("deviceId");
            Logger.d("MzPushService","start service deviceId " + deviceId);
        }
        // The stack is built at most once per service instance, so a later start with a different
        // id does not recreate it. A null intent keeps the current deviceId, which on a fresh
        // instance is the empty string, so no stack is built.
        if(!TextUtils.isEmpty(deviceId) && stackManager == null){
            stackManager = new StackManager(this,this,deviceId);
            ScheduleManager.getSchedule().post(new Runnable() {
                @Override
                public void run() {
                    stackManager.start();
                }
            });
        }

        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent if no start is pending.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(stackManager != null){
            // Stop is posted, so it runs later on the schedule's thread, after onDestroy has
            // already returned.
            ScheduleManager.getSchedule().post(new Runnable() {
                @Override
                public void run() {
                    stackManager.stop();
                }
            });
        }
    }

    @Override
    public void onNotify(NotifyBody notifyBody, String appName) {
        String title = notifyBody.app;
        String content = notifyBody.body;
        String extra = null;
        if (!TextUtils.isEmpty(notifyBody.ext)) {
            extra = notifyBody.ext;
        }
        Logger.d("MzPushService","current deviceId is " + deviceId);
        // An absent or empty ext takes the simple path with no app id, key or message id;
        // otherwise those ids are read from ext before handing off.
        if (TextUtils.isEmpty(extra)) {
            PushMessageHelper.handleSimpleMessage(this, title, content, null, null, deviceId, appName, "");
        } else {
            String appId = ExtraParser.parse(extra).getAppId();
            String appKey = ExtraParser.parse(extra).getAppKey();
            String messageId = ExtraParser.parse(extra).getMessageId();
            Logger.d("MzPushService", "OnReceiver Message " + content + " " + extra);
            PushMessageHelper.handleMessage(this, content, title, appId, appKey, messageId, deviceId, appName, extra);
        }
    }

    /**
     * Plain messages and bind results reach this service but are ignored.
     */
    @Override
    public void onMessage(String title, String body) {

    }

    @Override
    public void onBindResult(boolean result, String bindId) {

    }
}
