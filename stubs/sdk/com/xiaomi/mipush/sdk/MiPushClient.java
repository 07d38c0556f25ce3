// Stand-in for Xiaomi's push client (com.xiaomi.mipush.sdk.MiPushClient): registerPush records the app
// id and key in the "mipush" preferences; no Xiaomi push service answers here.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        context.getSharedPreferences("mipush", Context.MODE_PRIVATE).edit()
                .putString("appId", appId).putString("appKey", appKey).commit();
    }
}
