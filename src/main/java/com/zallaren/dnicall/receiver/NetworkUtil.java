/*
 * Classifies the active network as wifi (1), mobile (0) or none (-1) from ConnectivityManager's
 * active NetworkInfo.
 */
package com.zallaren.dnicall.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    // -1: none, 0: mobile, 1: wifi
    public static int getNetWorkStates(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as none.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return -1;
        }
        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        // Any other transport, such as ethernet, also reports -1, the same as no connection.
        return -1;
    }
}
