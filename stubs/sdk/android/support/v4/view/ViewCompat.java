// Stand-in for the support library's android.support.v4.view.ViewCompat (setFitsSystemWindows).
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void setFitsSystemWindows(View view, boolean fitSystemWindows) {
        view.setFitsSystemWindows(fitSystemWindows);
    }
}
