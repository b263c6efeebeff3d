package com.obteria.macyandlarry.activity.leave;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.business.MessageTypes;
import com.zhijiao.lingwu.R;

/** The leave history, opened from its notification (title, message_type, sessionId, checkedId): the title and a back button. */
public class LeaveHistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_simple_title);
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            title = MessageTypes.MessageTypeUtil.getTypeTitle(getIntent().getIntExtra("message_type", 0));
        }
        ((TextView) findViewById(R.id.title)).setText(title);
    }
}
