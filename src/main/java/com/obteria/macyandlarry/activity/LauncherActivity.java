package com.obteria.macyandlarry.activity;

import android.os.Bundle;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.AccountHelper;

/** Entry point: a signed-in user goes to the main screen, anyone else to sign-in. */
public class LauncherActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AccountHelper.getUser(this) != null) {
            openActivity(MainActivity.class);
        } else {
            openActivity(SignInActivity.class);
        }
        finish();
    }
}
