package com.obteria.macyandlarry.util;

import android.content.Context;

public class AppVersionUtil {
    /** The installed version name, null when it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
