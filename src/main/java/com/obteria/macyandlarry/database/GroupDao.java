/*
 * Stores groups in t_group and their memberships in t_groupFriend, and reads groups back as
 * GroupInfo with only id and name set. saveGroups rewrites both tables in one transaction and
 * writes each member into t_friend through FriendDao.save within that same transaction. Group
 * lookups return null for a null or unknown id, and getGroupName turns that into an empty string.
 */
package com.obteria.macyandlarry.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.GroupInfo;

import java.util.ArrayList;
import java.util.List;

/** The groups of the contacts (t_group) and their members (t_groupFriend). */
public class GroupDao {

    public GroupInfo getGroup(Context context, String groupId) {
        if (groupId == null) {
            return null;
        }
        List<GroupInfo> list = query(context, "select group_id, group_name from t_group where group_id = ?", groupId);
        return list.isEmpty() ? null : list.get(0);
    }

    public String getGroupName(Context context, String groupId) {
        GroupInfo group = getGroup(context, groupId);
        return group == null ? "" : group.getGroupName();
    }

    public List<GroupInfo> getGroups(Context context) {
        return query(context, "select group_id, group_name from t_group order by group_name");
    }

    /** Replaces the stored groups and their members; members are stored as contacts too. */
    public void saveGroups(Context context, List<GroupInfo> groups) {
        SQLiteDatabase db = DatabaseManager.db(context);
        db.beginTransaction();
        try {
            db.delete("t_group", null, null);
            // Memberships are cleared together with groups, but t_friend is not cleared here:
            // contacts outside any group stay, and a member row replaces any contact with the same
            // user_id.
            db.delete("t_groupFriend", null, null);
            if (groups != null) {
                for (GroupInfo group : groups) {
                    ContentValues values = new ContentValues();
                    values.put("group_id", group.getGroupId());
                    values.put("group_name", group.getGroupName());
                    db.insertWithOnConflict("t_group", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    if (group.getMembers() != null) {
                        for (Friend member : group.getMembers()) {
                            FriendDao.save(db, member);
                            ContentValues link = new ContentValues();
                            link.put("group_id", group.getGroupId());
                            link.put("user_id", member.getUserId());
                            // The (group_id, user_id) key means a member listed twice in one group
                            // ends up as a single link.
                            db.insertWithOnConflict("t_groupFriend", null, link, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private List<GroupInfo> query(Context context, String sql, String... args) {
        List<GroupInfo> list = new ArrayList<GroupInfo>();
        Cursor c = DatabaseManager.db(context).rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                // Members are not loaded here; FriendDao.getGroupMembers reads them by group id.
                GroupInfo group = new GroupInfo();
                group.setGroupId(c.getString(0));
                group.setGroupName(c.getString(1));
                list.add(group);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
