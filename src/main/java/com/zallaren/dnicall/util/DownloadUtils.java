/*
 * Building an instance starts the work at once. It queues appUrl into the app's external Downloads
 * folder under apkName and keeps the returned id. It then registers a receiver for completion
 * broadcasts. On the matching id, the receiver unregisters itself and sends a view intent for the
 * package file.
 */
package com.zallaren.dnicall.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

// Downloads the new APK with DownloadManager and opens the installer once it is complete
public class DownloadUtils {
    private static final String tag = "DniAndroid DownloadUtils";
    private Context mContext;
    private DownloadManager downloadManager;
    private long downloadId;

    public DownloadUtils(Context context, String appUrl, String apkName) {
        // The application context lets the receiver and the install intent outlive the caller.
        mContext = context.getApplicationContext();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(appUrl));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, apkName);
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = downloadManager.enqueue(request);
        Log.d(tag, "download " + appUrl + " id " + downloadId);
        // Field initialisers run before the constructor body, so receiver is already set here.
        mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Completions of other downloads are ignored. Unregistering on the match means a
            // repeated broadcast for the same id is not handled twice.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                mContext.unregisterReceiver(this);
                installApk();
            }
        }
    };

    private void installApk() {
        // a content uri on Android 7+, the file's uri before
        Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
        Log.d(tag, "install " + uri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because a non-activity context starts the installer.
        // READ_URI_PERMISSION lets the installer open a content uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
    }
}
