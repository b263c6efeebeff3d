/*
 * Builds the share targets offered in the popup from one eagerly created shared instance. Each
 * call produces two items, WeChat friends first and then Moments, each with a platform menu icon
 * and its label.
 */
package com.obteria.macyandlarry.config;

import com.obteria.macyandlarry.entity.UxinShareItem;

import java.util.ArrayList;
import java.util.List;

/** The share targets the share popup offers: WeChat friends and WeChat Moments. */
public class ShareListConfig {
    private static final ShareListConfig instance = new ShareListConfig();

    public static ShareListConfig getInstance() {
        return instance;
    }

    /**
     * A new list is built on every call, so a caller may change the list it gets without affecting
     * later calls.
     */
    public List<UxinShareItem> getShareItems() {
        List<UxinShareItem> items = new ArrayList<UxinShareItem>();
        items.add(new UxinShareItem(UxinShareItem.ShareType.ToFriend, android.R.drawable.ic_menu_send, "微信好友"));
        items.add(new UxinShareItem(UxinShareItem.ShareType.ToFriendCircle, android.R.drawable.ic_menu_share, "朋友圈"));
        return items;
    }
}
