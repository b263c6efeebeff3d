/*
 * Reads resultStatus and memo out of a payment result map once, in the constructor; a null map
 * leaves both fields null.
 */
package com.obteria.macyandlarry.business.pay;

import java.util.Map;

/**
 * The fields of an Alipay result map.
 */
public class PayResult {
    private String resultStatus;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        // A key that is absent gives null through Map.get, the same as a null map.
        resultStatus = rawResult.get("resultStatus");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
