/*
 * Public-field bundle for one status-bar notification: the activity to open, a checked id, a
 * session, a large icon, a title, a text and an intent.
 */
package com.obteria.macyandlarry.entity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

/** What a status-bar notification shows and opens. */
public class NotifyItem {
    public Class<? extends Activity> targetClazz;
    public int checkedId;
    public String sessionId;
    public Bitmap largeIcon;
    public String title;
    public String content;
    public Intent localIntent;
}
