/*
 * Reads fromUserId from the launching intent's extras and, when it is not blank, opens WebActivity
 * on the bundled message page with that id as the userId query parameter, then finishes.
 */
package com.zallaren.dnicall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zallaren.dnicall.util.Utility;

public class LaunchMessageActivity extends Activity {
    private static final String tag = "LaunchMessage";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fromUserId = this.getIntent().getExtras().getString("fromUserId");
        Log.d(tag, " fromUserId " + fromUserId);

        if (Utility.isNotBlank(fromUserId)) {
            Intent intent = new Intent(LaunchMessageActivity.this, WebActivity.class);
            // Example: fromUserId "42" gives htmlPath + "message.html?userId=42".
            String url = Constants.htmlPath + "message.html?userId=" + fromUserId;
            Log.d(tag, " url " + url);
            intent.putExtra("url", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            startActivity(intent);
            finish();
        }
    }
}
