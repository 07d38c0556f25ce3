/*
 * Bridges JavaScript in a WebView to the app through @JavascriptInterface methods on a lazily
 * created singleton. Key/value strings are kept in the private "data" SharedPreferences, which
 * getLogUserId reads to turn the stored "userId" into an Integer. Other bridge calls show a toast,
 * open WebActivity with a URL, start a repeating vibration, or return message lists as JSON. A
 * separate string map can be saved to and loaded from a private file with Java serialization.
 * Loading that file and the calls that start UI or vibration use the static context, which
 * setContext must supply first.
 */
package com.zallaren.dnicall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.zallaren.dnicall.util.Utility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSObject {

    /**
     * Loaded lazily by createMap from the private file "valMap"; null until then.
     */
    private Map<String, String> valMap = null;
    /**
     * Static and shared by the singleton; createMap, javaMethod, newPgae and accept all read it.
     */
    private static Context context = null;

    private static JSObject object = null;
    private static String tag = "JSObject";

    private JSObject() {
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * 单例模式来实例化该类（懒汉式）
     */
    public static JSObject getInstance(Context context) {
        // Returns the same instance as the no-argument form; the context argument is not stored,
        // setContext does that.
        if (object == null) {
            object = new JSObject();
        }
        Log.e(tag, " getInstance ");
        return object;
    }

    public static JSObject getInstance() {
        if (object == null) {
            object = new JSObject();
        }
        Log.e(tag, " getInstance ");
        return object;
    }

    /**
     * Overwrites the "valMap" file with the serialized map; IO errors are only printed.
     */
    private void storeMapFile() {
        try {
            String FILENAME = "valMap";
            FileOutputStream fos = MyApplication.getInstance().openFileOutput(FILENAME, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fos);
            objectOutputStream.writeObject(valMap);
            objectOutputStream.flush();
            objectOutputStream.close();
            fos.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads the map once; if the file does not exist it creates an empty map and writes it so the
     * next load finds a file. Other read errors leave valMap null.
     */
    private void createMap() {
        if (valMap == null) {
            String FILENAME = "valMap";
            try {
                FileInputStream fis = context.openFileInput(FILENAME);
                ObjectInputStream objectInputStream = new ObjectInputStream(fis);
                valMap = (HashMap<String, String>) objectInputStream.readObject();
                objectInputStream.close();
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                try {
                    valMap = new HashMap<>();
                    FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(fos);
                    objectOutputStream.writeObject(valMap);
                    objectOutputStream.flush();
                    objectOutputStream.close();
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void storageSet(final String key, final String val) {
        // Writes synchronously with commit, so a storageGet right afterwards sees the value.
        SharedPreferences pref = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * [登录用户ID]
     */
    public static Integer getLogUserId() {
        String userId = JSObject.getInstance().storageGet("userId");
        // Returns null when the stored id is empty or blank; a non-numeric value makes
        // Integer.valueOf throw.
        return (Utility.isNotBlank(userId)) ? Integer.valueOf(userId) : null;
    }

    /**
     * [登录用户ID]
     */
    public static Integer getLogUserId(Context context) {
        String userId = JSObject.getInstance().storageGet(context, "userId");
        return (Utility.isNotBlank(userId)) ? Integer.valueOf(userId) : null;
    }

    @JavascriptInterface
    public String storageGet(final String key) {
        SharedPreferences sharedPref = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        // Missing keys yield an empty string.
        String value = sharedPref.getString(key, "");
        return value;
    }

    public String storageGet(Context context, final String key) {
        // Reads the same "data" preferences through MyApplication as the one-argument form.
        SharedPreferences sharedPref = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        String value = sharedPref.getString(key, "");
        return value;
    }

    @JavascriptInterface
    public void javaMethod() {
        //显示
        Toast.makeText(context, "javascript调用了java方法！", Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    @Deprecated
    public void newPgae(String url) {
        // Passes the page address to WebActivity in the "url" extra.
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void sendMessage(String userId, String message) {
    }

    @JavascriptInterface
    public void accept() {
        Log.e(tag, " accept ");
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Waits 300 ms, then vibrates 500 ms; repeat index 0 loops the pattern until the vibration
        // is cancelled.
        long[] pattern = {300, 500}; // OFF/ON/OFF/ON...
        vibrator.vibrate(pattern, 0);
    }

    @JavascriptInterface
    public String getMessage(Integer userId) {
        List list = new ArrayList();
        Map<String, String> map = new HashMap<>();
        map.put("content", "沙发发射点发生法发阿斯顿发射点法发的");
        map.put("type", "self");
        map.put("time", "2018-1-1");
        list.add(map);

        Map<String, String> map1 = new HashMap<>();
        map1.put("content", "sfasdfasfasdfasdfasdf");
        map1.put("type", "self");
        map1.put("time", "2018-1-1");
        list.add(map1);


        Map<String, String> map2 = new HashMap<>();
        map2.put("content", "色发射点发顺丰达到发生sdfdsfsf色发射点发");
        map2.put("type", "other");
        map2.put("time", "2018-1-1");
        list.add(map2);


        // wrap turns the list into a JSONArray and each map inside it into a JSONObject.
        JSONArray jsonArray = (JSONArray) JSONObject.wrap(list);
        return jsonArray.toString();
    }
}
