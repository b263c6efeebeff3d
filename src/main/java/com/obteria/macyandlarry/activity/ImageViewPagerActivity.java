/*
 * Pages through a list of images and keeps the title showing the current page. Each page is a new
 * ImageView whose source is handed to the shared ImageLoader. toImageUri turns a stored path into
 * an address the loader accepts, and FriendProfileActivity uses it too. A missing image list
 * becomes an empty one, and a start position out of range falls back to the first page.
 */
package com.obteria.macyandlarry.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.ImageDetailEntity;
import com.obteria.macyandlarry.util.AppConfig;
import com.obteria.macyandlarry.util.UrlUtils;
import com.zhijiao.lingwu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen image viewer (FileOpener.openImageViewer): pages through image_data from
 * select_position; absolute_path marks the urls as local files. The title shows "page/total".
 */
public class ImageViewPagerActivity extends BaseActivity {
    private List<ImageDetailEntity> images;
    private boolean absolutePath;

    /** An address the image loader can open: a url as it is, a local file, or a path on the file server. */
    public static String toImageUri(String path) {
        if (TextUtils.isEmpty(path) || path.contains("://")) {
            return path;
        }
        if (new File(path).exists()) {
            return "file://" + path;
        }
        // Anything else is taken as a path relative to the configured file server url.
        return UrlUtils.join(AppConfig.getInstance().getFileServerUrl(), path);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_image_pager);
        images = (List<ImageDetailEntity>) getIntent().getSerializableExtra("image_data");
        if (images == null) {
            images = new ArrayList<ImageDetailEntity>();
        }
        absolutePath = getIntent().getBooleanExtra("absolute_path", false);
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own ImageView, so a view matches only itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ImageViewPagerActivity.this);
                String url = images.get(position).url;
                // With absolute_path set, a plain path is used as a local file without the
                // existence check in toImageUri; urls with a scheme, and every path when the flag
                // is off, go through toImageUri.
                ImageLoader.getInstance().displayImage(absolutePath && !TextUtils.isEmpty(url)
                        && !url.contains("://") ? "file://" + url : toImageUri(url), imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages are built new and removed when the pager drops them; no view is reused.
                container.removeView((View) object);
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        int position = getIntent().getIntExtra("select_position", 0);
        // Guards the index: a start of 5 with 3 images opens page 0, and the title reads 1/3.
        if (position < 0 || position >= images.size()) {
            position = 0;
        }
        pager.setCurrentItem(position);
        // Sets the title for the starting page here rather than waiting for the page listener.
        showPosition(position);
    }

    /**
     * Page numbers are one-based, so position 0 of 4 reads 1/4; with no images the title is blank.
     */
    private void showPosition(int position) {
        ((TextView) findViewById(R.id.title)).setText(images.isEmpty() ? "" : (position + 1) + "/" + images.size());
    }
}
