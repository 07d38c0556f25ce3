/*
 * Receives WeChat's result through handleIntent, which dispatches to onReq or onResp. A successful
 * SendAuth response starts two chained requests. The code is exchanged for an access token and
 * openid, and those then fetch the user's profile. The raw JSON text of the profile goes to
 * WxBackActivity as "userInfo". Any failure along the way, including a cancelled authorisation or
 * a parse error, only finishes the activity.
 */
package com.zallaren.dnicall.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zallaren.dnicall.Constants;
import com.zallaren.dnicall.WxBackActivity;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

// WeChat calls this back after SendAuth.Req (WebActivity.weixinlogin)
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String tag = "DniAndroid WXEntryActivity";
    private static final String APP_ID = "YOUR_WX_APP_ID";
    private static final String APP_SECRET = "YOUR_WX_APP_SECRET";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // handleIntent returns false when the intent carries no WeChat payload; finishing then
        // avoids an empty screen.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(tag, "onResp errCode " + resp.errCode);
        // Only an authorisation response with ERR_OK continues. A user cancel, a denial or any
        // other response type ends here.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            getAccessToken(((SendAuth.Resp) resp).code);
        } else {
            finish();
        }
    }

    private void getAccessToken(String code) {
        AsyncHttpClient client = new AsyncHttpClient();
        // "oauth2/..." is appended directly, so Constants.wxLoginServer must end with a separator.
        String path = Constants.wxLoginServer + "oauth2/access_token?appid=" + APP_ID
                + "&secret=" + APP_SECRET + "&code=" + code + "&grant_type=authorization_code";
        client.get(path, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    // A reply without access_token or openid makes getString throw, which lands in
                    // the catch and finishes the activity.
                    JSONObject token = new JSONObject(new String(bytes));
                    // The second request starts inside the first one's success callback, so the
                    // two always run in order.
                    getUserInfo(token.getString("access_token"), token.getString("openid"));
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.e(tag, " getAccessToken onFailure ");
                finish();
            }
        });
    }

    private void getUserInfo(String accessToken, String openId) {
        AsyncHttpClient client = new AsyncHttpClient();
        String path = Constants.wxLoginServer + "userinfo?access_token=" + accessToken + "&openid=" + openId;
        client.get(path, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Intent intent = new Intent(WXEntryActivity.this, WxBackActivity.class);
                // Android's default charset is UTF-8. The text is passed on unparsed, and
                // WxBackActivity receives the whole reply.
                intent.putExtra("userInfo", new String(bytes));
                startActivity(intent);
                // Finishing after the start keeps Back from returning to this empty screen.
                finish();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.e(tag, " getUserInfo onFailure ");
                finish();
            }
        });
    }
}
