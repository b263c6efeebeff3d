/*
 * Shows the reminder settings screen: the shared simple-title layout with its title string and
 * nothing more; closing relies on BaseActivity's title-bar back handling.
 */
package com.obteria.macyandlarry.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.zhijiao.lingwu.R;

/** Reminder settings page, opened from the more-settings screen. */
public class RemindSettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_simple_title);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_remind_setting);
    }
}
