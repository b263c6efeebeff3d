package com.obteria.macyandlarry.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.zhijiao.lingwu.R;

/** The contacts tab. FRIENDS_REFRESH_KEY is the pref flag that asks it to reload the friend list. */
public class FriendsActivity extends BaseActivity {
    public static final String FRIENDS_REFRESH_KEY = "friends_refresh_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_simple_title);
        ((TextView) findViewById(R.id.title)).setText(R.string.main_tab_contacts_text);
    }
}
