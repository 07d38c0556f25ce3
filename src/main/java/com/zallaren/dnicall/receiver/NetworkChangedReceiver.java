/*
 * Reacts to each broadcast by reading the current network type and, on a mobile or Wi-Fi
 * connection, starts UDPMessageService through the application context. The first broadcast
 * received in the process is skipped, because that call only clears the static flag and does not
 * check the network.
 */
package com.zallaren.dnicall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zallaren.dnicall.MyApplication;
import com.zallaren.dnicall.service.UDPMessageService;

public class NetworkChangedReceiver extends BroadcastReceiver {
    private static String tag = "DniAndroid NetworkChangedReceiver";
    private static boolean checkingNetWorkFlag = false;
    /**
     * Static, so it returns to true only when the process restarts; every later receiver instance
     * sees false.
     */
    private static boolean initializeFlag = true;
    private Context networkContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        networkContext = context;
        if (initializeFlag) {
            initializeFlag = false;
        }else {
            // -1: none, 0: mobile, 1: wifi
            int netWorkStates = NetworkUtil.getNetWorkStates(context);
            Log.d(tag, "onReceive " + intent.toString());
            switch (netWorkStates) {
                case 0:
                    Log.d(tag, "TYPE_MOBILE");
                    break;
                case 1:
                    Log.d(tag, "TYPE_WIFI");
                    break;
                case -1:
                    Log.d(tag, "TYPE_NONE");
                    break;
            }
            // Starting a service that is already running does not create a second instance;
            // Android delivers another onStartCommand call to the existing one.
            if ((netWorkStates == 0) || (netWorkStates == 1)) {
                Intent udpServiceIntent = new Intent( MyApplication.getContext(), UDPMessageService.class);
                MyApplication.getContext().startService(udpServiceIntent );
                Log.e(tag, "start UDPMessageService");
            }
        }
    }

    /**
     * Returns "" when the key was never stored in the "data" preferences.
     */
    public String storageGet(String key) {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        String res = sp.getString(key, "");
        return res;
    }
}
