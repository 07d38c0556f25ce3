/*
 * Names the device's vendor system by probing vendor-specific system properties through reflection
 * on the hidden SystemProperties class. When no property matches, it falls back to
 * Build.MANUFACTURER. isEmui and isVivo compare against that name. Each call repeats every probe,
 * and nothing is cached.
 */
package com.zallaren.dnicall.util;

import android.os.Build;

import java.lang.reflect.Method;

public class Rom {

    public static boolean isEmui() {
        return "EMUI".equals(getName());
    }

    public static boolean isVivo() {
        return "VIVO".equals(getName());
    }

    // one of EMUI, MIUI, VIVO, OPPO, FLYME, samsung, QIKU, else Build.MANUFACTURER
    public static String getName() {
        // The first match wins, so a device setting both the EMUI and the MIUI property reports
        // EMUI.
        if (Utility.isNotBlank(getProp("ro.build.version.emui"))) {
            return "EMUI";
        } else if (Utility.isNotBlank(getProp("ro.miui.ui.version.name"))) {
            return "MIUI";
        } else if (Utility.isNotBlank(getProp("ro.vivo.os.version"))) {
            return "VIVO";
        } else if (Utility.isNotBlank(getProp("ro.build.version.opporom"))) {
            return "OPPO";
        } else if (getProp("ro.build.display.id").toLowerCase().contains("flyme")) {
            return "FLYME";
        } else if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            return "samsung";
        } else if ("qiku".equalsIgnoreCase(Build.MANUFACTURER) || Build.MANUFACTURER.contains("360")) {
            return "QIKU";
        }
        return Build.MANUFACTURER;
    }

    private static String getProp(String name) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            // The two-argument get is static, hence the null receiver, and returns the empty
            // default when the property is unset.
            return (String) get.invoke(null, name, "");
        } catch (Exception e) {
            // Any reflection failure is printed and treated as an unset property.
            e.printStackTrace();
            return "";
        }
    }
}
