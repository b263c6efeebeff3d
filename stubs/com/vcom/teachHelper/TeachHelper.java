// Stand-in for the maker's classroom teaching-machine library (com.vcom.teachHelper): the entry that
// takes the app's callback. No teaching machine is ever found here, so it only keeps the callback;
// whoever plays the teaching machine calls it.
package com.vcom.teachHelper;

public class TeachHelper {
    private static HelperCallBackInterface callBack;

    public static void setCallBack(HelperCallBackInterface callBack) {
        TeachHelper.callBack = callBack;
    }

    public static HelperCallBackInterface getCallBack() {
        return callBack;
    }
}
