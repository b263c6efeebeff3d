/*
 * Shows the first-use guide and, as soon as it is created, stores false under the teacher or the
 * parent first-use flag; its enter button opens MainActivity and closes the guide.
 */
package com.obteria.macyandlarry.activity;

import android.os.Bundle;
import android.view.View;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.AppConfig;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.zhijiao.lingwu.R;

/** First-use guide after sign-in; the "type" extra (user type) says which first-use flag to clear. */
public class NavigateActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_navigate);
        String type = getIntent().getStringExtra("type");
        // The user counts as a teacher only when the extra equals the configured default group
        // type; a missing extra gives false, so the parent flag is cleared.
        boolean isTeacher = AppConfig.getInstance().getDefaultGroupType().equals(type);
        PrefsUtil.putBoolean(this, isTeacher ? "is_frist_teacher_use" : "is_frist_parent_use", false);
        findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(MainActivity.class);
                // finish takes the guide off the back stack, so Back from MainActivity does not
                // return here.
                finish();
            }
        });
    }
}
