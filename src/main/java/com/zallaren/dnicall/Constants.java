/*
 * Holds app-wide server endpoints, feature flags and the asset path for bundled web pages as
 * static fields, most of them mutable.
 */
package com.zallaren.dnicall;

public class Constants {
    //对外发布版本号
    public static String version = "V1.4.5";
    //消息服务器地址
    public static String dniMessageIp = "message.voip.example";
    //消息服务器端口
    public static Integer dniMessagePort = 800;
    public static Boolean wxStatus = false;
    public static String webContext = "http://web.voip.example:8088/dni/";
    public static String webContextTest = "http://192.168.1.4:8088/dni/";
    public static String callPriceEnable = "true";
    public static final String htmlPath = "file:///android_asset/web/html/";
    public static String turnServer = "turn:turn.voip.example:3478";
    public static String wxLoginServer = "https://api.weixin.qq.com/sns/";
    public static Boolean debugger = false;
    static {
        if (debugger)
            webContext = webContextTest;
    }
}
