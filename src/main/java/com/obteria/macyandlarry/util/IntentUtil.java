/*
 * Reports whether the package manager can resolve the intent to any activity, using no flags.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.content.Intent;

public class IntentUtil {
    /** Whether some activity answers the intent. */
    public static boolean isResolvable(Context context, Intent intent) {
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }
}
