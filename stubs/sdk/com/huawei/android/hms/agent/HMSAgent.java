// Stand-in for Huawei's HMSAgent (push). There is no HMS service on this device: connect reports it
// missing, and getToken, with nothing connected, reports the same and gives no token.
package com.huawei.android.hms.agent;

import android.app.Activity;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public class HMSAgent {
    // HMS ConnectionResult.SERVICE_MISSING
    static final int SERVICE_MISSING = 1;

    public static void connect(Activity activity, ConnectHandler handler) {
        handler.onConnect(SERVICE_MISSING);
    }

    public static class Push {
        public static void getToken(GetTokenHandler handler) {
            handler.onResult(SERVICE_MISSING);
        }
    }
}
