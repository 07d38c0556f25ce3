// Stand-in for the Aliyun live player (com.alivc.player.AliVcMediaPlayer): a renderer with no decoder or
// network. prepareAndPlay(url) reports prepared (on the main thread, as the SDK does asynchronously) and
// plays; an empty url reports an error instead. stop reports stopped.
package com.alivc.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

public class AliVcMediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer.MediaPlayerPreparedListener preparedListener;
    private MediaPlayer.MediaPlayerErrorListener errorListener;
    private MediaPlayer.MediaPlayerStoppedListener stoppedListener;

    public AliVcMediaPlayer(Context context, SurfaceView view) {
    }

    // nothing is drawn, so the scaling mode changes nothing
    public void setVideoScalingMode(MediaPlayer.VideoScalingMode mode) {
    }

    public void setPreparedListener(MediaPlayer.MediaPlayerPreparedListener listener) {
        preparedListener = listener;
    }

    public void setErrorListener(MediaPlayer.MediaPlayerErrorListener listener) {
        errorListener = listener;
    }

    public void setStoppedListener(MediaPlayer.MediaPlayerStoppedListener listener) {
        stoppedListener = listener;
    }

    // a live stream here has no SEI, info or end to report: these listeners are only taken
    public void setSEIDataListener(MediaPlayer.MediaPlayerSEIDataListener listener) {
    }

    public void setInfoListener(MediaPlayer.MediaPlayerInfoListener listener) {
    }

    public void setCompletedListener(MediaPlayer.MediaPlayerCompletedListener listener) {
    }

    public void prepareAndPlay(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (url == null || url.trim().isEmpty()) {
                    errorListener.onError(-1, "no url to play");
                } else {
                    preparedListener.onPrepared();
                }
            }
        });
    }

    // prepareAndPlay already plays once prepared
    public void play() {
    }

    public void stop() {
        stoppedListener.onStopped();
    }

    /**
     * Only drops pending callbacks, unlike the SDK, which releases the player.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
