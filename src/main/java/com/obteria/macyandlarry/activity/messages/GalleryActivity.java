package com.obteria.macyandlarry.activity.messages;

import android.os.Bundle;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.zhijiao.lingwu.R;

/** The photo album screen FileOpener.openGallery opens (no extras): its title and a back button. */
public class GalleryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_simple_title);
        ((TextView) findViewById(R.id.title)).setText(R.string.gallery_title);
    }
}
