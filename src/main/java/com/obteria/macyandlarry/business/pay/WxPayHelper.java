package com.obteria.macyandlarry.business.pay;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the WeChat Pay SDK, which this build does not include: no payment is made, and the
 * handler is told at once that the payment attempt is over.
 */
public class WxPayHelper {
    private Handler handler;

    public WxPayHelper(Context context, Handler handler) {
        this.handler = handler;
    }

    public void pay(String appId, String partnerId, String prepayId, String nonceStr, String packageValue,
            String timeStamp) {
        handler.sendEmptyMessage(0);
    }
}
