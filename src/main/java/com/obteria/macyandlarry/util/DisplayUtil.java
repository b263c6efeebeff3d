/*
 * Divides by screen density and rounds half up: 45 px at density 2.0 gives 23 dp.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;

public class DisplayUtil {
    public static int pxToDp(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }
}
