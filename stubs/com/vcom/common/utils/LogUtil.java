// Stand-in for the maker's com.vcom.common.utils.LogUtil: logs through android.util.Log.
package com.vcom.common.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
