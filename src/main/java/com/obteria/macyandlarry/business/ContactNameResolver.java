package com.obteria.macyandlarry.business;

import android.content.Context;
import android.text.TextUtils;

import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.Friend;

/** The name to show for a user id: the contact's real name, else the register name, else the id. */
public class ContactNameResolver {
    public String getContactName(Context context, String userId) {
        Friend friend = new FriendDao().getFriend(context, userId);
        if (friend != null) {
            if (!TextUtils.isEmpty(friend.getRealName())) {
                return friend.getRealName();
            }
            if (!TextUtils.isEmpty(friend.getRegisterName())) {
                return friend.getRegisterName();
            }
        }
        return userId;
    }
}
