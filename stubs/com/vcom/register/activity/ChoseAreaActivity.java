// Stand-in for the register module's area chooser ("/register/ChoseAreaActivity"), the start of its
// registration flow. Registration is not offered by this stand-in: the screen says so and goes back.
package com.vcom.register.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChoseAreaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("选择地区");
        title.setTextSize(20);
        TextView tip = new TextView(this);
        tip.setText("暂不支持在本应用中注册，请联系学校开通账号");
        Button back = new Button(this);
        back.setText("返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(title);
        layout.addView(tip);
        layout.addView(back);
        setContentView(layout);
    }
}
