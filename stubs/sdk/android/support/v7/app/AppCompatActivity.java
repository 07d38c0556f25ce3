// Stand-in for the support library's android.support.v7.app.AppCompatActivity: a plain Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class AppCompatActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
}
