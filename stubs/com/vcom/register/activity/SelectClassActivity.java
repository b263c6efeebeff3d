// Stand-in for the register module's com.vcom.register.activity.SelectClassActivity: picks the user's class
// in the school "school_id" and saves it on the sign-on server; returns "selected" = true.
package com.vcom.register.activity;

import android.os.Bundle;

public class SelectClassActivity extends PickListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPicker("选择班级", "/sso/classes", "school_id", getIntent().getStringExtra("school_id"),
                "classId", "className", "/sso/class", "class_id");
    }
}
