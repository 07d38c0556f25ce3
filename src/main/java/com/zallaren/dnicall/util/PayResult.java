package com.zallaren.dnicall.util;

import java.util.Map;

// The result map of an Alipay payment (keys resultStatus, result, memo)
public class PayResult {
    private String resultStatus;
    private String result;

    /**
     * A key missing from the map reads as null.
     */
    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
