/*
 * Shows a forwarded message's detail, keeping the fixed title resource unless the detail has its
 * own title, then the message text, and an open button only when the detail has a content URL. On
 * tap, the format comes from the detail or, when that is empty, from the URL's extension. Office
 * documents and audio or video go through FileOpener's prompt with a file name taken from the URL;
 * any other format opens as a URL.
 */
package com.obteria.macyandlarry.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.FileOpener;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.zhijiao.lingwu.R;

/**
 * 推荐详情: the forwarded message ("forward_msg"): its title, its text, and its resource, which
 * opens through FileOpener's download/play prompt (documents, images, media) or as a web page.
 */
public class RecommendDetail extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_recommend_detail);
        final Message msg = (Message) getIntent().getSerializableExtra("forward_msg");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.web_title_recommend_detail);
        // With no message or no detail, the screen keeps the default title and shows no content
        // and no open button; returning here also keeps the listener from reaching a null detail.
        if (msg == null || msg.getDetail() == null) {
            return;
        }
        final Message.Detail detail = msg.getDetail();
        if (!TextUtils.isEmpty(detail.getTitle())) {
            title.setText(detail.getTitle());
        }
        ((TextView) findViewById(R.id.recommend_content)).setText(msg.getContent());
        final String url = detail.getContent_url();
        if (!TextUtils.isEmpty(url)) {
            View open = findViewById(R.id.recommend_open);
            open.setVisibility(View.VISIBLE);
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: a detail format "PDF" becomes "pdf", while an empty format takes
                    // whatever StringUtil extracts from the URL, which is not lowercased here.
                    String format = TextUtils.isEmpty(detail.getFormat())
                            ? StringUtil.getExtension(url) : detail.getFormat().toLowerCase();
                    if (FileOpener.isOfficeDocument(format) || FileOpener.isAudioOrVideo(format)) {
                        FileOpener.openWithPrompt(RecommendDetail.this, url, FileUtil.getUrlFileName(url));
                    } else {
                        FileOpener.openUrl(RecommendDetail.this, url);
                    }
                }
            });
        }
    }
}
