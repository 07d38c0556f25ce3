/*
 * Static helpers for the app: picking a WebRTC camera capturer, null-safe string checks, reading a
 * length-prefixed binary header from a stream, reading a stored preference, and listing device
 * music as JSON. The stream helpers chain together: readHead fills a buffer through readData, then
 * decodes it with byteArrayToInt. The other helpers share no state. storageGet depends on
 * MyApplication.getInstance() being available.
 */
package com.zallaren.dnicall.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.zallaren.dnicall.MyApplication;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.VideoCapturer;

public class Utility {
    /**
     * Tries capturer names in a fixed order: front before back, camera index 0 before 1, and
     * orientations 0, 90, 180, 270. It returns the first name for which create gives a non-null
     * capturer, so at most 16 names are tried before it throws.
     */
    public static VideoCapturer getVideoCapturer() {
        String[] cameraFacing = {"front", "back"};
        int[] cameraIndex = {0, 1};
        int[] cameraOrientation = {0, 90, 180, 270};
        for (String facing : cameraFacing) {
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " + facing + ", Orientation "+ orientation;
                    VideoCapturer capturer = VideoCapturer.create(name);
                    if (capturer != null) {
                        Log.d("VideoCapturer", "Using camera: " + name);
                        return capturer;
                    }
                }
            }
        }
        throw new RuntimeException("Failed to open capturer");
    }

    public static boolean equals(String a, String b) {
        // Two nulls count as equal, and a null never equals a non-null string.
        return a != null ? a.equals(b) : b != null ? b.equals(a) : true;
    }

    /**
     * Whitespace-only strings such as " " are not blank here. Only null and "" are.
     */
    public static boolean isBlank(String id) {
        return "".equals(id) || id == null;
    }

    public static boolean isNotBlank(String id) {
        return !"".equals(id) && id != null;
    }

    /**
     * Reads an 8-byte header and decodes it as two big-endian ints into head[0] and head[1]. The
     * ints are decoded whatever length readData returned, so on -1 they come from whatever bytes
     * headBytes held.
     */
    public static int readHead(byte[] headBytes, int[] head, InputStream in) throws IOException {
        int len = readData(headBytes, 8, in);

        head[0] = byteArrayToInt(headBytes, 0);
        head[1] = byteArrayToInt(headBytes, 4);
        return len;
    }

    // Reads exactly length bytes; returns -1 if the stream ends first.
    public static int readData(byte[] headBytes, int length, InputStream in) throws IOException {
        int hasReadLen = 0;

        int readLen;
        // Each read asks only for the bytes still missing, starting at the offset already filled,
        // so short reads are joined into one block.
        while ((readLen = in.read(headBytes, hasReadLen, length - hasReadLen)) != -1) {
            hasReadLen += readLen;
            if (hasReadLen >= length) {
                readLen = hasReadLen;
                break;
            }
        }

        return readLen;
    }

    /**
     * Big-endian decode of four bytes. The & 255 masks stop sign extension. For example, bytes 00
     * 00 01 02 give 1 << 8 | 2 = 258.
     */
    public static int byteArrayToInt(byte[] b, int offset) {
        return  b[3 + offset] & 255 | (b[2 + offset] & 255) << 8 | (b[1 + offset] & 255) << 16 | (b[0 + offset] & 255) << 24;
    }

    public static String storageGet(String key) {
        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("data", Activity.MODE_PRIVATE);
        // An absent key yields "" rather than null, which pairs with isBlank.
        String result = preferences.getString(key, "");
        return result;
    }

    public static JSONArray getMusicData(Context context) {
        JSONArray list = new JSONArray();
        String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " desc";
        // Newest files come first because of DATE_ADDED desc.
        Cursor mAudioCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, sortOrder);
        for (int i = 0; i < mAudioCursor.getCount(); i++) {
            mAudioCursor.moveToNext();
            long id = mAudioCursor.getLong(mAudioCursor.getColumnIndex(MediaStore.Audio.Media._ID));
            String name = mAudioCursor.getString(mAudioCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String displayName = mAudioCursor.getString(mAudioCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            String author = mAudioCursor.getString(mAudioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            long duration = mAudioCursor.getLong(mAudioCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            long size = mAudioCursor.getLong(mAudioCursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
            String url = mAudioCursor.getString(mAudioCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            int isMusic = mAudioCursor.getInt(mAudioCursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));

            String song = name;

            // Titles of the form "author - song" are split into both parts
            int index = name.lastIndexOf('-');
            // A hyphen at the very end leaves the title whole. For example, "A - B" gives author
            // "A" and song "B", while "Intro-" stays as song "Intro-" with the stored artist.
            if (index >= 0 && index != name.length() - 1) {
                song = name.substring(index + 1).trim();
                author = name.substring(0, index).trim();
            }

            // Rows not flagged as music are skipped, but the split above still runs for them.
            if (isMusic != 0) {
                JSONObject mp3Info = new JSONObject();
                try {
                    mp3Info.put("id", id);
                    mp3Info.put("name", name);
                    mp3Info.put("displayName", displayName);
                    mp3Info.put("author", author);
                    mp3Info.put("song", song);
                    mp3Info.put("duration", duration);
                    mp3Info.put("size", size);
                    mp3Info.put("url", url);
                    list.put(mp3Info);
                } catch (Exception e) {
                    // If building the JSON entry throws, only that row is dropped and the scan
                    // goes on.
                    continue;
                }
            }
        }
        mAudioCursor.close();
        return list;
    }

}
