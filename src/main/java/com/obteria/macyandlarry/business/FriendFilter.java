package com.obteria.macyandlarry.business;

import android.text.TextUtils;

import com.obteria.macyandlarry.entity.Friend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the linked accounts one can show and sign in as: those with a register name, each account
 * once.
 */
public class FriendFilter {

    public List<Friend> filter(List<Friend> friends) {
        List<Friend> result = new ArrayList<Friend>();
        if (friends == null) {
            return result;
        }
        Set<String> seen = new HashSet<String>();
        for (Friend friend : friends) {
            if (friend != null && !TextUtils.isEmpty(friend.getRegisterName())
                    && seen.add(friend.getRegisterName())) {
                result.add(friend);
            }
        }
        return result;
    }
}
