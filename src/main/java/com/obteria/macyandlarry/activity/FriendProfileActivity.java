/*
 * Looks up one contact in the local friend table by the person_id extra and fills the title, an
 * account line and the avatar from it. If no contact matches, the layout keeps its default
 * contents. An empty account name or mobile goes into the format string as empty text, and the
 * avatar address is built with ImageViewPagerActivity.toImageUri.
 */
package com.obteria.macyandlarry.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.Friend;
import com.zhijiao.lingwu.R;

/** A contact's profile (person_id): name as title, avatar, account and mobile from the local contacts. */
public class FriendProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friend_profile);
        Friend friend = new FriendDao().getFriend(this, getIntent().getStringExtra("person_id"));
        if (friend == null) {
            return;
        }
        ((TextView) findViewById(R.id.title)).setText(friend.getRealName());
        ((TextView) findViewById(R.id.tv_info)).setText(getString(R.string.friend_profile_account,
                TextUtils.isEmpty(friend.getRegisterName()) ? "" : friend.getRegisterName(),
                TextUtils.isEmpty(friend.getMobile()) ? "" : friend.getMobile()));
        // Without an image url, the avatar view keeps its layout default.
        if (!TextUtils.isEmpty(friend.getHeader_image_url())) {
            ImageLoader.getInstance().displayImage(ImageViewPagerActivity.toImageUri(friend.getHeader_image_url()),
                    (ImageView) findViewById(R.id.iv_avatar));
        }
    }
}
