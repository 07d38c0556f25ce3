/*
 * Shows a centred logo as a splash screen, then after 1.5 seconds opens WebActivity unless
 * startWebActivity was cleared in the meantime. The activity finishes in either case.
 */
package com.zallaren.dnicall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

public class LaunchScreenActivity extends Activity {
    private static final String tag = "DniAndroid LaunchScreenActivity";
    // AnWebSocketClient sets it false when a call request arrives during the splash
    public static boolean startWebActivity = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation because the static value can still be false from an earlier
        // launch.
        startWebActivity = true;
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.logosmall);
        logo.setScaleType(ImageView.ScaleType.CENTER);
        setContentView(logo);
        // The Handler binds to this thread's looper, so run executes on the UI thread 1500 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(tag, "startWebActivity " + startWebActivity);
                if (startWebActivity) {
                    startActivity(new Intent(LaunchScreenActivity.this, WebActivity.class));
                }
                // Runs in both branches, so the splash never stays on the back stack.
                finish();
            }
        }, 1500);
    }
}
