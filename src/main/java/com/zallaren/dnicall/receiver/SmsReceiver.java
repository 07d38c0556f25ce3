/*
 * Uses every broadcast it receives as a trigger to start UDPMessageService through the application
 * context, and logs separately when the action is an incoming SMS.
 */
package com.zallaren.dnicall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zallaren.dnicall.MyApplication;
import com.zallaren.dnicall.service.UDPMessageService;

public class SmsReceiver extends BroadcastReceiver {

    public static final String ACTION_SMS_RECEIVE = "android.provider.Telephony.SMS_RECEIVED";
    private static final String tag = "Dni SmsReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(tag, "SMS onReceive");
        //接收短信作为唤醒app用，自动启动udp报文服务
        Intent udpServiceIntent = new Intent( MyApplication.getContext(), UDPMessageService.class);
        // Runs before the action check, so the service starts for every intent delivered here; the
        // check below affects only logging.
        MyApplication.getContext().startService(udpServiceIntent );
        if (intent.getAction().equals(ACTION_SMS_RECEIVE)) {
            Log.e(tag, "android.provider.Telephony.SMS_RECEIVED");
        }
    }

    /**
     * Reads the same "data" preferences that WxBackActivity writes, returning "" for a missing
     * key.
     */
    public String storageGet(String key) {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        String res = sp.getString(key, "");
        return res;
    }
}
