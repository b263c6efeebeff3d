/*
 * Shares text to WeChat through a plain ACTION_SEND intent aimed at the WeChat package. A single
 * process-wide instance keeps only the application context, so the context passed to getInstance
 * is not held. share returns false when the package is missing or the activity cannot be started,
 * and true once the intent has started.
 */
package com.obteria.macyandlarry.business.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Shares a link to WeChat (a friend, or the Moments timeline). Without the WeChat SDK it hands the
 * text to the installed WeChat app; when WeChat is not installed the share fails.
 */
public class SharePlatformSender {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static SharePlatformSender instance;
    private Context context;

    private SharePlatformSender(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SharePlatformSender getInstance(Context context) {
        if (instance == null) {
            instance = new SharePlatformSender(context);
        }
        return instance;
    }

    public boolean share(String title, String imageUrl, String link, String content, boolean toMoments) {
        try {
            // Checking for the package first turns a missing app into a false result, rather than
            // an intent that nothing handles.
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        // Non-empty parts are joined with newlines in the order title, content, link. For example,
        // title "A", an empty content and link "L" give "A\nL". The image URL is not used.
        for (String part : new String[]{title, content, link}) {
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        intent.setPackage(WECHAT_PACKAGE);
        if (toMoments) {
            // For the timeline, the intent names WeChat's timeline share activity directly;
            // otherwise the system resolves the target within the WeChat package.
            intent.setClassName(WECHAT_PACKAGE, "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        }
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
