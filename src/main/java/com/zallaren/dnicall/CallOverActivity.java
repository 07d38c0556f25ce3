/*
 * Shows the end-of-call summary screen and, for calls that lasted, fetches the user's profit total
 * from the server to work out what this call earned. onCreate reads the reason, formatted call
 * time, user ids, prior profit, duration and start time from intent extras and fills the text
 * views. It starts getProfitAfter only when the duration is above zero. That request's success
 * callback posts an earnings record through addCallRecord and sends a message to the static
 * handler, which reveals the hidden profit view on the main thread. The activity finishes itself
 * five seconds after creation, and onDestroy clears the in-call flag in AnWebSocketClient.
 */
package com.zallaren.dnicall;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zallaren.dnicall.service.AnWebSocketClient;
import com.zallaren.dnicall.util.AESCipher;
import com.zallaren.dnicall.util.Utility;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class CallOverActivity extends Activity {

    /**
     * Static so the HTTP callback can reach the live screen; it is reassigned on each onCreate and
     * is checked for null before a message is sent.
     */
    public static Handler handler = null;
    /**
     * Message code that handleMessage matches to show the profit; it is carried in arg1, not in
     * what.
     */
    public static final int MSG_UPDATE_PROFIT = 9029;
    private CallOverActivity overActivity;
    private Integer userInteger;
    private Integer otherInteger;
    /**
     * Profit total captured before the call; subtracting it from the server's total after the call
     * gives this call's earnings.
     */
    private Float profileBefore;
    private Long callDuration;
    private Long callStartTime;
    private String tag = "Dni CallOver";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the summary appear over the lock screen and dismisses a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_call_over);
        overActivity = this;
        String reason = getIntent().getStringExtra("reason");
        String calltime = getIntent().getStringExtra("calltime");
        // Missing extras fall back to 0, so a missing duration skips the profit request below.
        userInteger = getIntent().getIntExtra("userInteger", 0);
        otherInteger = getIntent().getIntExtra("otherInteger", 0);
        profileBefore = getIntent().getFloatExtra("profileBefore", 0f);
        callDuration = getIntent().getLongExtra("callDuration", 0l);
        callStartTime = getIntent().getLongExtra("callStartTime", 0l);
        //set up the endcall text reason
        TextView reasonView = (TextView) findViewById(R.id.call_over_reason);
        reasonView.setText(reason);
        //set up the endcall calltime
        TextView calltimeView = (TextView) findViewById(R.id.calltimetext);
        calltimeView.setText("本次通话时长:" + calltime);
        TextView callProfitView = (TextView) findViewById(R.id.call_over_profile);
        // Kept hidden until the profit message arrives; it stays hidden when the duration is zero
        // or the request fails.
        callProfitView.setVisibility(View.INVISIBLE);
        Log.e(tag, "callDuration " + callDuration.toString());
        if (callDuration > 0l) {
            getProfitAfter();
        }
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Switches on arg1 because getProfitAfter puts MSG_UPDATE_PROFIT there, not in
                // what.
                switch (msg.arg1) {
                    case MSG_UPDATE_PROFIT:
                        TextView callProfitView = (TextView) findViewById(R.id.call_over_profile);
                        callProfitView.setText("通话获得收益:" + msg.obj.toString() + "元");
                        callProfitView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        };

        //exit active after 5 sec
        Handler quitHandler = new Handler();
        final Runnable quitRunnable = new Runnable() {
            public void run() {
                overActivity.finish();
            }
        };
        // Finishes the activity after 5000 ms, whether or not the profit request has returned.
        quitHandler.postDelayed(quitRunnable, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnWebSocketClient.isInCall = false;
    }

    /**
     * Posts the user id as AES-encrypted JSON, keyed by the stored "aesKey", together with the
     * plain id as a form field, and expects a bare number as the response body.
     */
    private void getProfitAfter() {
        AsyncHttpClient client = new AsyncHttpClient();
        //prepare params

        JSONObject param = new JSONObject();
        try {
            param.put("userId", userInteger.intValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = param.toString();
        String key = Utility.storageGet("aesKey");
        try {
            data = AESCipher.encrypt(key, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String path = new String(Constants.webContext + "user/profit");
        Log.e(tag, "getProfitAfter");
        Log.e(tag, "path=" + path);
        RequestParams params = new RequestParams();
        params.put("id", userInteger);
        params.put("data", data);
        client.post(path, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                   byte[] responseBody, Throwable error) {
                Log.e(tag, " getprofileAfter onFailure ");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                String data = new String(responseBody);
                Float profitAfter = Float.parseFloat(data);
                // Example: profileBefore 10.0 and a response body of "12.5" give 2.5.
                Float thisProfit = profitAfter - profileBefore;
                //update call record

                addCallRecord(otherInteger, userInteger, thisProfit, callDuration, callStartTime);
                Message msg = Message.obtain();
                msg.arg1 = MSG_UPDATE_PROFIT;
                // "#.#" keeps at most one decimal and drops a trailing zero: 2.46 shows as "2.5"
                // and 3.04 as "3".
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                msg.obj = decimalFormat.format(thisProfit);
                if (handler != null)
                    handler.sendMessage(msg);
                Log.e(tag, " getprofileAfter onSuccess " + data);
                Log.e(tag, " 计算本次通话收益  " + thisProfit);
            }
        });
    }

    /**
     * Posts a video call record as encrypted JSON in the same id/data form as getProfitAfter; the
     * outcome is only logged.
     */
    private void addCallRecord(Integer fromId, Integer toId, Float fee, Long callDuration, Long callStartTime) {
        AsyncHttpClient client = new AsyncHttpClient();
        //prepare params
        JSONObject param = new JSONObject();
        try {
            param.put("fromId", fromId);
            param.put("toId", toId);
            // Converted to double so JSONObject stores a plain number.
            param.put("fee", fee.doubleValue());
            param.put("callDuration", callDuration);
            param.put("callStartTime", callStartTime);
            param.put("type", "video");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = param.toString();
        String key = Utility.storageGet("aesKey");
        try {
            data = AESCipher.encrypt(key, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String path = new String(Constants.webContext + "callrecord/addCallRecord");
        Log.e(tag, "addCallRecord path=" + path);
        RequestParams params = new RequestParams();
        params.put("id", userInteger);
        params.put("data", data);
        client.post(path, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Log.d(tag, " addCallRecord onFailure ");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                Log.d(tag, " addCallRecord onSuccess ");
            }
        });
    }
}
