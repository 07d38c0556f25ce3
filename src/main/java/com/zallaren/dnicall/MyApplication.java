/*
 * Keeps a static reference to the Application for global Context access and tracks every live
 * activity through lifecycle callbacks. It also sends device and push data to the server.
 * updateDeviceInfo reads the stored userId from the "data" preferences and skips the post when
 * none is stored. uploadPush and sendPush turn a Message into form fields. All three send through
 * postToServer, which fires an asynchronous request and only logs the outcome. getInstance and
 * getContext return null until onCreate has run.
 */
package com.zallaren.dnicall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zallaren.dnicall.util.Rom;
import com.zallaren.dnicall.util.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {
    private static final String tag = "DniAndroid MyApplication";
    /**
     * Assigned in onCreate, so static callers such as updateDeviceInfo depend on onCreate having
     * run first.
     */
    private static MyApplication instance = null;
    // key: activity.toString() (class name and hash), kept from create to destroy
    public static Map<String, Activity> allActivity = new HashMap<String, Activity>();

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                allActivity.put(activity.toString(), activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                allActivity.remove(activity.toString());
            }
        });
    }

    /**
     * Reads the private "data" preference file. A missing key gives an empty string, never null,
     * so callers test for blank rather than null.
     */
    public String storageGet(String key) {
        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public static void updateDeviceInfo() {
        // getInstance is used without a null check, so this requires the Application's onCreate to
        // have run.
        String userId = getInstance().storageGet("userId");
        // Without a stored user id nothing is sent.
        if (Utility.isBlank(userId)) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("model", Build.MODEL);
        // Rom.getName probes system properties by reflection on every call.
        params.put("rom", Rom.getName());
        params.put("version", Constants.version);
        postToServer("user/updateDeviceInfo", params);
    }

    // msg.arg1 = userId, msg.obj = {pushType, pushId}; {"", ""} clears it on logout
    public Handler uploadPush = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj must be a String array with at least two entries, or the cast or the index
            // throws.
            String[] push = (String[]) msg.obj;
            RequestParams params = new RequestParams();
            // arg1 is an int, so the user id is sent as its decimal text.
            params.put("userId", msg.arg1);
            params.put("pushType", push[0]);
            params.put("pushId", push[1]);
            postToServer("user/uploadPush", params);
        }
    };

    // msg.arg1 = receiver userId, msg.obj = {title, content}
    public Handler sendPush = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String[] push = (String[]) msg.obj;
            RequestParams params = new RequestParams();
            // The receiver's id travels as an int in arg1, like uploadPush's user id.
            params.put("userId", msg.arg1);
            params.put("title", push[0]);
            params.put("content", push[1]);
            postToServer("user/sendPush", params);
        }
    };

    // posts to the server under Constants.webContext, logging the answer
    private static void postToServer(String path, RequestParams params) {
        // The path is appended directly to Constants.webContext, so that value must end with a
        // separator. A new client is made per call, and the method returns before the response
        // arrives, so callers never learn the result.
        new AsyncHttpClient().post(Constants.webContext + path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure is only logged and not retried; the data is sent again only on the
                // next call.
                Log.d(tag, " " + path + " onFailure");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(tag, " " + path + " onSuccess");
            }
        });
    }
}
