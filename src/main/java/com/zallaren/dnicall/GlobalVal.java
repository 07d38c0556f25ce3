/*
 * Shared static values: permission name lists, request codes and an audio setting.
 */
package com.zallaren.dnicall;

public class GlobalVal {

    /**
     * Runtime permission names as a plain array; the trailing comma adds no element.
     */
    public static String[] permissions = {
            "android.permission.READ_PHONE_STATE",
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO",
            "android.permission.WRITE_EXTERNAL_STORAGE",

    };

    public static String[] gpspermissions = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",

    };


    public final static int GPS_PERMISSION_CODE = 222;
    public static int audioFrequency = 32000;
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
}
