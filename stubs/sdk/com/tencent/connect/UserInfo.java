// Stand-in for the QQ SDK's user-info request (com.tencent.connect.UserInfo). QQ's service cannot be
// reached here, so getUserInfo reports an error, unless a test itself has given the user's info with
// answerUserInfo.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
    private static volatile JSONObject userInfoAnswer;

    /**
     * Test only: the user info (nickname, gender, province, city, ...) that getUserInfo then delivers to
     * onComplete; null takes it back. Main code never calls it.
     */
    public static void answerUserInfo(JSONObject answer) {
        userInfoAnswer = answer;
    }

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /** Answers on the main thread, later, as the SDK's request does; a signed-out token gets an error. */
    public void getUserInfo(final IUiListener listener) {
        final JSONObject answer = token.isSessionValid() ? userInfoAnswer : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer != null) {
                    listener.onComplete(answer);
                } else {
                    listener.onError(new UiError(-1, "no user info", "QQ's user info service is not reachable"));
                }
            }
        });
    }
}
