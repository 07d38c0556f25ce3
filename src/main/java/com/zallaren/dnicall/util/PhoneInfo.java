/*
 * Wraps TelephonyManager to name the SIM's carrier and read its line number.
 */
package com.zallaren.dnicall.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneInfo {
    private TelephonyManager telephonyManager;

    public PhoneInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getProvidersName() {
        String operator = telephonyManager.getSimOperator();
        // getSimOperator gives the SIM's MCC plus MNC code. Three groups of codes map to fixed
        // Chinese carrier names.
        if ("46000".equals(operator) || "46002".equals(operator) || "46007".equals(operator)) {
            return "中国移动";
        } else if ("46001".equals(operator)) {
            return "中国联通";
        } else if ("46003".equals(operator)) {
            return "中国电信";
        }
        // Any other code, including an empty one when there is no SIM, falls back to the name the
        // SIM reports.
        return telephonyManager.getSimOperatorName();
    }

    // "" when the SIM holds no number (getLine1Number gives null)
    public String getNativePhoneNumber() {
        // Reading the line number needs phone-state or phone-number permission; without it the
        // platform throws SecurityException.
        String number = telephonyManager.getLine1Number();
        return number == null ? "" : number;
    }
}
