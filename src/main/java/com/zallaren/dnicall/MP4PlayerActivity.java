/*
 * Plays the video named by the intent's "url" extra in a full-screen VideoView and closes the
 * screen when playback completes.
 */
package com.zallaren.dnicall;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.VideoView;

public class MP4PlayerActivity extends Activity {
    private static final String tag = "DniAndroid MP4PlayerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        Log.d(tag, "play " + url);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Ending the activity on completion returns the user to whatever screen launched
                // the player.
                finish();
            }
        });
        videoView.setVideoURI(Uri.parse(url));
        // VideoView accepts start before the media is prepared and begins playback once
        // preparation finishes.
        videoView.start();
    }
}
