// Stand-in for the register module's com.vcom.register.activity.SelectCityActivity: picks the user's school
// in the area "areaId" and saves it on the sign-on server; returns "selected" = true.
package com.vcom.register.activity;

import android.os.Bundle;

public class SelectCityActivity extends PickListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPicker("选择学校", "/sso/schools", "area_id", getIntent().getStringExtra("areaId"),
                "schoolId", "schoolName", "/sso/school", "school_id");
    }
}
