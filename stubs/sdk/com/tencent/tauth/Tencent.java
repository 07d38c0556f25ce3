// Stand-in for the QQ sign-in SDK (com.tencent.tauth.Tencent). There is no QQ client here, so login
// reports an error to the listener, unless a test itself has given a sign-in answer with answerLogin:
// then login starts the sign-in screen for result (request 11101) with that answer, and the screen's
// result, handed to onActivityResultData, goes to the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    /** The sign-in screen: started with the answer under KEY_RESPONSE, it returns it as its result. */
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final String KEY_RESPONSE = "response";
    private static volatile JSONObject loginAnswer;

    /**
     * Test only: the sign-in answer (openid, access_token, expires_in) that login's screen then returns
     * for onComplete; null takes it back. Main code never calls it.
     */
    public static void answerLogin(JSONObject answer) {
        loginAnswer = answer;
    }

    private final QQToken token = new QQToken();

    /**
     * appId and context are ignored here, unlike the QQ SDK, which ties the instance to that app
     * id.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** The sign-in screen answers with a result; with no answer the error comes on the main thread, later. */
    public void login(Activity activity, String scope, final IUiListener listener) {
        JSONObject answer = loginAnswer;
        if (answer != null) {
            activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra(KEY_RESPONSE, answer.toString()),
                    REQUEST_LOGIN);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(-1, "QQ is not installed", "no QQ client to sign in with"));
            }
        });
    }

    /** Hands the sign-in screen's result to the listener; false for another request's result. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (resultCode != Activity.RESULT_OK || response == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad answer", e.getMessage()));
        }
        return true;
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
