/*
 * Resolves the parent account for the logged-in user: a value cached in preferences comes first,
 * then the friend database for students, or the user's own register name for anyone else.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;

import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.obteria.macyandlarry.util.StringUtil;

public class ParentAccountResolver {
    private Context context;

    public ParentAccountResolver(Context context) {
        this.context = context;
    }

    public String getParentAccount() {
        String parentAccount = PrefsUtil.getString(context, "parent_account", "");
        // Only a student's parent found in the friend list is cached. When none is found, the
        // value read from preferences is returned and the lookup repeats on the next call, and a
        // non-student's own name is recomputed each time.
        if (StringUtil.isEmpty(parentAccount)) {
            FriendDao friendDao = new FriendDao();
            User user = AccountHelper.getUser(context);
            // A student's parent account comes from the friend list; any other user is its own parent account
            if (user.isStudent()) {
                Friend friend = friendDao.findParent(user.getRegisterName());
                if (friend != null) {
                    parentAccount = friend.getRegisterName();
                    PrefsUtil.putString(context, "parent_account", parentAccount);
                }
            } else {
                parentAccount = user.getRegisterName();
            }
        }
        return parentAccount;
    }
}
