/*
 * Extends WebView with JavaScript, DOM storage and file access on, plus a 6-pixel progress strip
 * overlaid at the top. onShowFileChooser stores the page's callback, starts a picker activity on
 * the hosting Activity and returns true. The activity's result must later come back through
 * onActivityCallBack, onVideoPickResult or onVideoCameraResult. All three go through
 * onReceiveValue, which answers the stored callback once and then clears it. The setters shape the
 * next chooser request. The view's context is cast to Activity, so it must be one. loadUrl
 * remembers the last non-javascript URL in url.
 */
package com.zallaren.dnicall;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A WebView with a thin progress bar while a page loads. A page's <input type=file> opens, by
 * upload type, the image picker (3), a video pick or a camera video (1/2 for videoimage,
 * REQUEST_VIDEOPICK_CODE/REQUEST_VIDEOCAMERA_CODE for videoonly; the camera when the input has
 * the capture attribute). WebActivity.onActivityResult hands the results back here.
 */
public class ProgressWebView extends WebView {
    private static final String tag = "DniAndroid ProgressWebView";
    public static final int uploadTypeImageOnly = 0;
    public static final int uploadTypeVideoOnly = 1;
    public static final int uploadTypeVideoImage = 2;
    /**
     * Kept apart from the codes 1, 2 and 3 used by the videoimage path and the image picker, so
     * the host can tell the flows apart.
     */
    public static final int REQUEST_VIDEOPICK_CODE = 101;
    public static final int REQUEST_VIDEOCAMERA_CODE = 102;

    public String url;
    /**
     * Output location of a camera capture. It is created in MediaStore before the camera opens and
     * read back when the result returns.
     */
    public Uri fileUri;
    public ValueCallback<Uri> mUploadMessage;
    /**
     * The pending chooser callback. It is cleared after its one answer.
     */
    public ValueCallback<Uri[]> mUploadCallbackAboveL;

    private ProgressBar progressBar;
    private int uploadType = uploadTypeImageOnly;
    private boolean videoEnable = false;
    private Boolean multiMode = true;
    private boolean crop = false;
    private Integer limit = 9;

    public ProgressWebView(Context context) {
        super(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Full width, 6 px high at position (0,0), so the bar covers the top edge of the page.
        addView(progressBar, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, 6, 0, 0));
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden, and any lower value shows it again, so each new load
                // brings it back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                mUploadCallbackAboveL = filePathCallback;
                boolean acceptVideo = Arrays.toString(fileChooserParams.getAcceptTypes()).contains("video");
                // videoonly always goes to video whatever the page accepts. videoimage goes to
                // video only when video is enabled and accepted. Every other case, including
                // imageonly, falls to the image picker.
                if (uploadType == uploadTypeVideoOnly) {
                    startVideo(fileChooserParams.isCaptureEnabled(), REQUEST_VIDEOCAMERA_CODE, REQUEST_VIDEOPICK_CODE);
                } else if (uploadType == uploadTypeVideoImage && videoEnable && acceptVideo) {
                    startVideo(fileChooserParams.isCaptureEnabled(), 1, 2);
                } else {
                    ImagePicker imagePicker = ImagePicker.getInstance();
                    imagePicker.setMultiMode(multiMode);
                    imagePicker.setCrop(crop);
                    imagePicker.setSelectLimit(limit);
                    // The picker's result goes to this Activity's onActivityResult under request
                    // code 3.
                    Activity activity = (Activity) getContext();
                    activity.startActivityForResult(new Intent(activity, ImageGridActivity.class), 3);
                }
                // Returning true means the WebView expects filePathCallback to be called later,
                // with null to cancel.
                return true;
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        // A javascript: URL runs script in the current page, so url keeps pointing at the last
        // real page.
        if (!url.startsWith("javascript:")) {
            this.url = url;
        }
        super.loadUrl(url);
    }

    private void startVideo(boolean camera, int cameraCode, int pickCode) {
        Activity activity = (Activity) getContext();
        if (camera) {
            // Inserting empty ContentValues creates a MediaStore row whose Uri becomes the
            // camera's output. It is kept in fileUri for the result.
            fileUri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            activity.startActivityForResult(intent, cameraCode);
        } else {
            // The user may choose a video from any content provider. The chosen Uri comes back as
            // the result intent's data.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            activity.startActivityForResult(intent, pickCode);
        }
        Log.d(tag, "startVideo camera " + camera);
    }

    public void setUploadType(int type) {
        uploadType = type;
    }

    public void uploadVideoEnable(boolean enable) {
        videoEnable = enable;
    }

    public void setImagePickerMultiMode(Boolean multiMode) {
        this.multiMode = multiMode;
    }

    public void setImagePickerCrop(boolean crop) {
        this.crop = crop;
    }

    public void setImagePickerLimit(Integer limit) {
        this.limit = limit;
    }

    // data: the picked video's result (WebActivity's request code 2)
    public void onActivityCallBack(boolean video, boolean picked, Intent data, ArrayList<ImageItem> images) {
        if (video) {
            // For a pick, the uri is the result intent's data, or null when no intent came back.
            // For a capture, it is the fileUri made before recording. A null uri answers the page
            // with null, which cancels the chooser.
            Uri uri = picked ? (data == null ? null : data.getData()) : fileUri;
            onReceiveValue(uri == null ? null : new Uri[]{uri});
        } else {
            // images must be non-null here. Each local path becomes a file Uri, so three picked
            // images give a three-element array, and an empty list answers with an empty array.
            Uri[] uris = new Uri[images.size()];
            for (int i = 0; i < images.size(); i++) {
                uris[i] = Uri.fromFile(new File(images.get(i).path));
            }
            onReceiveValue(uris);
        }
    }

    public void onVideoPickResult(Uri uri) {
        // The uri is wrapped as given, with no null-to-cancel mapping as in onActivityCallBack.
        onReceiveValue(new Uri[]{uri});
    }

    public void onVideoCameraResult() {
        // Sends the Uri created in startVideo, so it only means something after a camera capture
        // was started.
        onReceiveValue(new Uri[]{fileUri});
    }

    private void onReceiveValue(Uri[] uris) {
        // Clearing the callback after one call means only the first result for a chooser request
        // reaches the page, and later calls do nothing.
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL.onReceiveValue(uris);
            mUploadCallbackAboveL = null;
        }
    }
}
