// Stand-in for the support library's android.support.v4.app.ActivityCompat (requestPermissions).
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Process;

public class ActivityCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        } else if (activity instanceof OnRequestPermissionsResultCallback) {
            // before 23 permissions are granted at install: report their state as the framework does
            int[] grantResults = new int[permissions.length];
            // The result reaches the callback before this returns, whereas the support library
            // posts it to the main thread.
            for (int i = 0; i < permissions.length; i++) {
                grantResults[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
            }
            ((OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
