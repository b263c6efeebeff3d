package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.zhijiao.lingwu.R;

/**
 * The chat info of a group chat (group_id, group_name): shows the group's name, and "save" returns
 * RESULT_OK with new_name when the name was changed, which renames the open chat.
 */
public class GroupProfileChatInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_group_chat_info);
        ((TextView) findViewById(R.id.title)).setText(R.string.group_info_title);
        final String groupName = getIntent().getStringExtra("group_name");
        final EditText nameEdit = (EditText) findViewById(R.id.et_group_name);
        nameEdit.setText(groupName);
        findViewById(R.id.btn_title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = nameEdit.getText().toString().trim();
                if (newName.length() > 0 && !newName.equals(groupName)) {
                    setResult(RESULT_OK, new Intent().putExtra("new_name", newName));
                }
                finish();
            }
        });
    }
}
