package com.obteria.macyandlarry.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.zhijiao.lingwu.R;

/** Personal info page; the "preview" extra names the page it came from, shown on the back button. */
public class UserInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_simple_title);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_user_info);
        String preview = getIntent().getStringExtra("preview");
        if (!TextUtils.isEmpty(preview)) {
            ((TextView) findViewById(R.id.back_text)).setText(preview);
        }
    }
}
