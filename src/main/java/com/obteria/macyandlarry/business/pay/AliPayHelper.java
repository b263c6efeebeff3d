package com.obteria.macyandlarry.business.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay payment SDK, which this build does not include: every order is answered
 * as not paid (result status "4000"), posted to the handler as message 512 with the result map.
 */
public class AliPayHelper {
    public static final int SDK_PAY_FLAG = 512;

    private Handler handler;

    public AliPayHelper(Context context, Handler handler) {
        this.handler = handler;
    }

    public void pay(String orderInfo) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "4000");
        result.put("memo", "支付宝支付不可用，订单未支付");
        result.put("result", "");
        Message msg = handler.obtainMessage(SDK_PAY_FLAG, result);
        handler.sendMessage(msg);
    }
}
