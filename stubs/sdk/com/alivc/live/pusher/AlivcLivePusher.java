// Stand-in for the Aliyun live SDK's pusher: a streaming device with no camera and no network. It keeps
// its state (initialized, previewing, pushing, paused, BGM, mute, camera, volumes, beauty levels), runs
// the custom detect/filter hooks (created with the preview, one preview frame, beauty switch and levels,
// destroyed with the preview) and reports each change to the listeners on the main thread. An illegal
// init throws, as the SDK does; any other illegal call is reported through onSDKError and changes
// nothing. The BGM lasts the file's duration (MediaMetadataRetriever), with progress every 500 ms; a
// file whose duration cannot be read reports onOpenFailed.
package com.alivc.live.pusher;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.alivc.component.custom.AlivcLivePushCustomDetect;
import com.alivc.component.custom.AlivcLivePushCustomFilter;

public class AlivcLivePusher {
    private static final String tag = "AlivcLivePusher";
    private static final int IDLE = 0, INIT = 1, PREVIEWED = 2, PUSHED = 3, PAUSED = 4;
    private static final long BGM_TICK = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile int state = IDLE;
    private AlivcLivePushConfig config;
    private AlivcLivePushInfoListener infoListener;
    private AlivcLivePushErrorListener errorListener;
    private AlivcLivePushNetworkListener networkListener;
    private AlivcLivePushBGMListener bgmListener;
    private AlivcLivePushCustomDetect customDetect;
    private AlivcLivePushCustomFilter customFilter;

    private boolean mute, audioDenoise, bgmEarsBack, frontCamera = true;
    private int bgmVolume = 50, captureVolume = 50;
    private boolean beautyOn;
    private int bigEye, brightness, buffing, cheekPink, ruddy, shortenFace, slimFace, white;

    private String bgmPath;
    private boolean bgmPlaying;
    private long bgmProgress, bgmDuration;

    public void init(Context context, AlivcLivePushConfig config) {
        if (state != IDLE) throw new IllegalStateException("init in state " + state);
        if (context == null || config == null) throw new IllegalArgumentException("context and config are required");
        this.config = config;
        state = INIT;
    }

    public void setLivePushInfoListener(AlivcLivePushInfoListener listener) {
        infoListener = listener;
    }

    public void setLivePushErrorListener(AlivcLivePushErrorListener listener) {
        errorListener = listener;
    }

    public void setLivePushNetworkListener(AlivcLivePushNetworkListener listener) {
        networkListener = listener;
    }

    public void setLivePushBGMListener(AlivcLivePushBGMListener listener) {
        bgmListener = listener;
    }

    public void setCustomDetect(AlivcLivePushCustomDetect detect) {
        customDetect = detect;
    }

    public void setCustomFilter(AlivcLivePushCustomFilter filter) {
        customFilter = filter;
    }

    /**
     * The view is ignored and nothing is drawn on it, whereas the SDK shows the camera preview
     * there.
     */
    public void startPreviewAysnc(SurfaceView view) {
        if (state != INIT) {
            fail("startPreview in state " + state);
            return;
        }
        state = PREVIEWED;
        customDetect.customDetectCreate();
        customFilter.customFilterCreate();
        customFilter.customFilterSwitch(beautyOn);
        updateBeauty();
        handler.post(() -> {
            infoListener.onPreviewStarted(this);
            // one frame through the hooks: detect, then the filter with what detect found
            int w = config.resolution.width, h = config.resolution.height;
            // Data and texture are 0 here, and the texture the filter returns is dropped, whereas
            // the SDK renders each processed frame.
            long faces = customDetect.customDetectProcess(0, w, h, 0, 0, 0);
            customFilter.customFilterProcess(0, w, h, faces);
            infoListener.onFirstFramePreviewed(this);
        });
    }

    public void stopPreview() {
        if (state != PREVIEWED) {
            fail("stopPreview in state " + state);
            return;
        }
        stopBGM();
        customDetect.customDetectDestroy();
        customFilter.customFilterDestroy();
        state = INIT;
        handler.post(() -> infoListener.onPreviewStoped(this));
    }

    /**
     * The url is only checked for text and no connection is made, so an unreachable address still
     * reports push started.
     */
    public void startPush(String url) {
        if (state != PREVIEWED || url == null || url.trim().isEmpty()) {
            fail("startPush in state " + state + " to '" + url + "'");
            return;
        }
        state = PUSHED;
        handler.post(() -> {
            infoListener.onPushStarted(this);
            infoListener.onFirstAVFramePushed(this);
        });
    }

    public void pause() {
        if (state != PUSHED) {
            fail("pause in state " + state);
            return;
        }
        state = PAUSED;
        handler.post(() -> infoListener.onPushPauesed(this));
    }

    public void resume() {
        if (state != PAUSED) {
            fail("resume in state " + state);
            return;
        }
        state = PUSHED;
        handler.post(() -> infoListener.onPushResumed(this));
    }

    public void stopPush() {
        if (!isPushing()) {
            fail("stopPush in state " + state);
            return;
        }
        state = PREVIEWED;
        handler.post(() -> infoListener.onPushStoped(this));
    }

    public boolean isPushing() {
        return state == PUSHED || state == PAUSED;
    }

    public void destroy() {
        handler.removeCallbacks(bgmTick);
        bgmPath = null;
        bgmPlaying = false;
        if (state >= PREVIEWED) {
            customDetect.customDetectDestroy();
            customFilter.customFilterDestroy();
        }
        state = IDLE;
    }

    /** SEI message: sent only while pushing; onSendMessage tells it went out. */
    public void sendMessage(String info, int repeatCount, int delayTime, boolean isKeyFrameOnly) {
        // The text, repeat count, delay and key-frame flag are ignored, and nothing is put into a
        // stream as the SDK would do.
        if (!isPushing()) {
            fail("sendMessage in state " + state);
            return;
        }
        handler.post(() -> networkListener.onSendMessage(this));
    }

    public void switchCamera() {
        if (state < PREVIEWED) {
            fail("switchCamera in state " + state);
            return;
        }
        // Only a flag flips; no camera is opened or switched as in the SDK.
        frontCamera = !frontCamera;
    }

    /**
     * This setter and the next four only store their value; no audio is captured or mixed as in
     * the SDK.
     */
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setAudioDenoise(boolean on) {
        audioDenoise = on;
    }

    public void setBGMEarsBack(boolean on) {
        bgmEarsBack = on;
    }

    public void setBGMVolume(int volume) {
        bgmVolume = volume;
    }

    public void setCaptureVolume(int volume) {
        captureVolume = volume;
    }

    public void startBGMAsync(String path) {
        if (state < PREVIEWED) {
            fail("startBGM in state " + state);
            return;
        }
        stopBGM();
        long duration = 0;
        try {
            // The file is opened only to read its duration, and nothing is heard, unlike in the
            // SDK.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            if (d != null) duration = Long.parseLong(d);
        } catch (Exception e) {
            Log.e(tag, "BGM " + path + " " + e);
        }
        if (duration <= 0) {
            handler.post(() -> bgmListener.onOpenFailed());
            return;
        }
        bgmPath = path;
        bgmDuration = duration;
        bgmProgress = 0;
        bgmPlaying = true;
        handler.post(() -> bgmListener.onStarted());
        handler.postDelayed(bgmTick, BGM_TICK);
    }

    public void pauseBGM() {
        if (!bgmPlaying) {
            fail("pauseBGM with no BGM playing");
            return;
        }
        handler.removeCallbacks(bgmTick);
        bgmPlaying = false;
        handler.post(() -> bgmListener.onPaused());
    }

    public void resumeBGM() {
        if (bgmPath == null || bgmPlaying) {
            fail("resumeBGM with no BGM paused");
            return;
        }
        bgmPlaying = true;
        handler.post(() -> bgmListener.onResumed());
        handler.postDelayed(bgmTick, BGM_TICK);
    }

    private void stopBGM() {
        if (bgmPath == null) return;
        handler.removeCallbacks(bgmTick);
        bgmPath = null;
        bgmPlaying = false;
        handler.post(() -> bgmListener.onStoped());
    }

    private final Runnable bgmTick = new Runnable() {
        @Override
        public void run() {
            bgmProgress = Math.min(bgmProgress + BGM_TICK, bgmDuration);
            bgmListener.onProgress(bgmProgress, bgmDuration);
            if (bgmProgress < bgmDuration) {
                handler.postDelayed(this, BGM_TICK);
            } else {
                bgmPath = null;
                bgmPlaying = false;
                bgmListener.onCompleted();
            }
        }
    };

    public void setBeautyOn(boolean on) {
        beautyOn = on;
        if (state >= PREVIEWED) customFilter.customFilterSwitch(on);
    }

    public void setBeautyBigEye(int value) {
        bigEye = value;
        updateBeauty();
    }

    /** Brightness has no place among the custom filter's parameters: it is only kept. */
    public void setBeautyBrightness(int value) {
        brightness = value;
    }

    public void setBeautyBuffing(int value) {
        buffing = value;
        updateBeauty();
    }

    public void setBeautyCheekPink(int value) {
        cheekPink = value;
        updateBeauty();
    }

    public void setBeautyRuddy(int value) {
        ruddy = value;
        updateBeauty();
    }

    public void setBeautyShortenFace(int value) {
        shortenFace = value;
        updateBeauty();
    }

    public void setBeautySlimFace(int value) {
        slimFace = value;
        updateBeauty();
    }

    public void setBeautyWhite(int value) {
        white = value;
        updateBeauty();
    }

    // levels 0..100 go to the filter as 0..1
    private void updateBeauty() {
        if (state >= PREVIEWED) {
            customFilter.customFilterUpdateParam(buffing / 100f, white / 100f, ruddy / 100f, slimFace / 100f,
                    cheekPink / 100f, shortenFace / 100f, bigEye / 100f);
        }
    }

    private void fail(String msg) {
        Log.e(tag, msg);
        errorListener.onSDKError(this, new AlivcLivePushError(-1, msg));
    }
}
