package com.obteria.macyandlarry.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.business.MessageTypes;
import com.zhijiao.lingwu.R;

/** The notices of one kind, opened from their notification (message_type, sessionId, checkedId): the kind's title and a back button. */
public class NoticesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_simple_title);
        ((TextView) findViewById(R.id.title)).setText(
                MessageTypes.MessageTypeUtil.getTypeTitle(getIntent().getIntExtra("message_type", 0)));
    }
}
