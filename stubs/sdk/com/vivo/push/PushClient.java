// Stand-in for vivo's push client (com.vivo.push.PushClient): turning push on registers this app on
// this device, with a registration id made once and kept in the "vivo_push" preferences.
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushClient {
    private final SharedPreferences prefs;

    private PushClient(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("vivo_push", Context.MODE_PRIVATE);
    }

    public static PushClient getInstance(Context context) {
        return new PushClient(context);
    }

    /**
     * Always true here, unlike vivo's client, which checks the device.
     */
    public boolean isSupport() {
        return true;
    }

    public void turnOnPush(IPushActionListener listener) {
        if (getRegId() == null) prefs.edit().putString("regId", UUID.randomUUID().toString().replace("-", "")).commit();
        listener.onStateChanged(0);
    }

    /** null until push has been turned on. */
    public String getRegId() {
        return prefs.getString("regId", null);
    }
}
