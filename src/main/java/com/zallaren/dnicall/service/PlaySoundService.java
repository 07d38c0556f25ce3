/*
 * Plays and stops the app's alert tones as a started service, driven by the intent's "action"
 * extra. "playSound" starts a looping ring from a bundled asset on the ring stream, replacing any
 * ring already playing, and "stopSound" stops and frees it. "msgnotify" plays a short message tone
 * once, through a second player that is created on first use and reused afterwards. Both players
 * are released when the service is destroyed.
 */
package com.zallaren.dnicall.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.zallaren.dnicall.util.Utility;
import com.zallaren.dnicall.MyApplication;

public class PlaySoundService extends Service {

    private static final String tag = "Dni PlaySoundService";

    /**
     * The service is not bindable; callers drive it through startService intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(tag, "DniAndroid onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(tag, "onDestroy");
        stopSound();
        if (msgNotifyPlayer != null) {
            msgNotifyPlayer.release();
            msgNotifyPlayer = null;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.e(tag, "onStart");
    }

    public String storageGet(String name) {
        SharedPreferences settings = MyApplication.getInstance().getSharedPreferences("data", MODE_PRIVATE);
        return settings.getString(name, "");
    }

    /**
     * 根据Intent中的action播放或停止提示音。
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(tag, "onStartCommand");
        String message = null;
        String action = null;
        // A null intent, as the system delivers when it recreates a sticky service, leaves both
        // extras null and ends in the log-only branch.
        if (intent != null) {
            message = intent.getStringExtra("message");
            action = intent.getStringExtra("action");
        }
        // A non-blank "message" extra takes precedence over any action and is only logged.
        if (Utility.isNotBlank(message)) {
            Log.d(tag, "send message");
        } else if ("connect".equals(action)) {
            Log.d(tag, "connect");
            connect();
        } else if ("disconnect".equals(action)) {
            Log.d(tag, "disconnect");
            disconnect();
        } else if ("playSound".equals(action)) {
            Log.d(tag, "playSound");
            playSound();
        } else if ("stopSound".equals(action)) {
            stopSound();
        } else if ("msgnotify".equals(action)) {

            msgNotify();
        } else {
            Log.d(tag, "nothing");
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }


    private void disconnect() {
    }

    private void connect() {
    }


    /**
     * The looping ring player; it is non-null only between playSound and stopSound.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Kept prepared after its first use, so later notifications just call start; after playback
     * completes, start replays the tone from the beginning.
     */
    private MediaPlayer msgNotifyPlayer = null;


    private void msgNotify() {

        try {
            Log.e(tag, "msgNotify");

            if (msgNotifyPlayer == null) {

                msgNotifyPlayer = new MediaPlayer();

                AssetFileDescriptor fileDescriptor = MyApplication.getContext().getAssets().openFd("audio/msgnotify.mp3");
                msgNotifyPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                // The descriptor can be closed once setDataSource has taken its offset and length.
                fileDescriptor.close();
                msgNotifyPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                msgNotifyPlayer.prepare();
                msgNotifyPlayer.setLooping(false);
                msgNotifyPlayer.start();
            } else {
                msgNotifyPlayer.start();
            }
            Log.e(tag, "msgNotify.start");
        } catch (Exception e) {
            Log.e(tag, e.toString());
            e.printStackTrace();
        }

    }


    private void playSound() {

        try {
            Boolean request = false;
            Log.e(tag, "playSound");
            // Stops and releases any current ring first, so repeated playSound calls never leave
            // two players looping.
            stopSound();
            mediaPlayer = new MediaPlayer();


            AssetManager am = MyApplication.getContext().getAssets();

            AssetFileDescriptor fileDescriptor = request ? am.openFd("audio/callrequest.aac") : am.openFd("audio/rBBGdFQrsy2APGw8AAC0sUeah7g217.mp3");
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            fileDescriptor.close();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.prepare();
            // Keeps looping until stopSound, or until onDestroy stops it.
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
            Log.e(tag, "mediaPlayer.start");
        } catch (Exception e) {
            Log.e(tag, e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no player exists; a player that was set up but is not playing is still
     * released.
     */
    private void stopSound() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
