// Stand-in for the QQ sign-in SDK (com.tencent.tauth.Tencent). There is no QQ client here, so login
// reports an error to the listener, unless a test itself has given a sign-in answer with answerLogin.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.io.IOException;

public class Tencent {
    private static volatile JSONObject loginAnswer;

    /**
     * Test only: the sign-in answer (openid, access_token, expires_in) that login then delivers to
     * onComplete; null takes it back. Main code never calls it.
     */
    public static void answerLogin(JSONObject answer) {
        loginAnswer = answer;
    }

    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** Answers on the main thread, later, as the QQ sign-in screen would. */
    public void login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject answer = loginAnswer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer != null) {
                    listener.onComplete(answer);
                } else {
                    listener.onError(new UiError(-1, "QQ is not installed", "no QQ client to sign in with"));
                }
            }
        });
    }

    /** login starts no QQ screen, so no result of its own comes back here. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    /** QQ's open API cannot be reached from here. */
    public JSONObject request(String graphPath, Bundle params, String httpMethod) throws IOException {
        throw new IOException("QQ open API not reachable: " + graphPath);
    }
}
