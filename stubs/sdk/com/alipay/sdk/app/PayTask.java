// Stand-in for Alipay's payment SDK (com.alipay.sdk.app.PayTask): no payment can be made here, so
// payV2 answers unpaid (resultStatus 6001) unless a test itself has called answerPaid(true).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paid = false;

    /** Test only: makes payV2 answer paid (resultStatus 9000) while true. Main code never calls it. */
    public static void answerPaid(boolean value) {
        paid = value;
    }

    public PayTask(Activity activity) {
    }

    /**
     * Returns at once, unlike the SDK's payV2, which blocks until the user finishes paying.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (paid) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "支付未完成");
        }
        return result;
    }
}
