/*
 * Shows the photo-sharing screen in the titled web layout with a fixed title string, then
 * registers with the SessionManager singleton.
 */
package com.obteria.macyandlarry.activity.cloudfolder;

import android.os.Bundle;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.SessionManager;
import com.zhijiao.lingwu.R;

/**
 * 照片共享 (photo sharing / PPT control with the teaching machine): opened without extras.
 */
public class PhotoSharedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_title);
        ((TextView) findViewById(R.id.title)).setText(R.string.web_title_photo_shared);
        // Called on every creation, including when a configuration change recreates the screen.
        SessionManager.getInstance().register();
    }
}
