/*
 * Reads and writes contacts in t_friend, turning rows into Friend objects through one private
 * query helper that reads columns by position in COLUMNS order. saveFriends replaces the whole
 * table in one transaction, and the package-level save lets GroupDao store group members inside
 * its own transaction. Single lookups return null when nothing matches; list queries return an
 * empty list.
 */
package com.obteria.macyandlarry.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.Friend;

import java.util.ArrayList;
import java.util.List;

/** The contacts (t_friend). */
public class FriendDao {
    /**
     * query reads these columns by index 0 to 6, so reordering this list means changing the
     * getString indices there too.
     */
    private static final String COLUMNS = "user_id, register_name, real_name, type, mobile, header_image_url, student_number";

    public Friend getFriend(Context context, String userId) {
        if (userId == null) {
            return null;
        }
        List<Friend> list = query(context, "select " + COLUMNS + " from t_friend where user_id = ?", userId);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The parent among the contacts of a student: the one linked to the student's number, else the first parent. */
    public Friend findParent(String studentRegisterName) {
        // Only rows of type '2' are read; the sort key is 1 where student_number equals the
        // argument and 0 otherwise, so a linked parent comes first. E.g. parents A (student_number
        // 'x') and B ('s1') with argument 's1': B sorts first and is returned. With no match,
        // whichever type '2' row SQLite yields first is returned; a null name becomes '', which
        // matches only an empty student_number.
        List<Friend> list = query(UxinApplication.getContext(), "select " + COLUMNS
                + " from t_friend where type = '2' order by (student_number = ?) desc", studentRegisterName == null ? "" : studentRegisterName);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Friend> getFriends(Context context) {
        return query(context, "select " + COLUMNS + " from t_friend order by real_name");
    }

    public List<Friend> getGroupMembers(Context context, String groupId) {
        // The regex prefixes each column with 'f.', e.g. 'user_id, real_name' becomes 'f.user_id,
        // f.real_name'; this is needed because user_id exists in both joined tables.
        return query(context, "select " + COLUMNS.replaceAll("(\\w+)", "f.$1") + " from t_friend f join t_groupFriend g"
                + " on f.user_id = g.user_id where g.group_id = ? order by f.real_name", groupId);
    }

    /** Replaces the stored contacts. */
    public void saveFriends(Context context, List<Friend> friends) {
        SQLiteDatabase db = DatabaseManager.db(context);
        db.beginTransaction();
        try {
            // Clearing inside the transaction means a failure part-way rolls back to the previous
            // contacts; a null list simply leaves the table empty.
            db.delete("t_friend", null, null);
            if (friends != null) {
                for (Friend friend : friends) {
                    save(db, friend);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static void save(SQLiteDatabase db, Friend friend) {
        ContentValues values = new ContentValues();
        values.put("user_id", friend.getUserId());
        values.put("register_name", friend.getRegisterName());
        values.put("real_name", friend.getRealName());
        values.put("type", friend.getType());
        values.put("mobile", friend.getMobile());
        values.put("header_image_url", friend.getHeader_image_url());
        values.put("student_number", friend.getStudent_number());
        // Replace-on-conflict on the user_id key makes a later entry for the same user overwrite
        // the earlier row.
        db.insertWithOnConflict("t_friend", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private List<Friend> query(Context context, String sql, String... args) {
        List<Friend> list = new ArrayList<Friend>();
        Cursor c = DatabaseManager.db(context).rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                Friend f = new Friend();
                f.setUserId(c.getString(0));
                f.setRegisterName(c.getString(1));
                f.setRealName(c.getString(2));
                f.setType(c.getString(3));
                f.setMobile(c.getString(4));
                f.setHeader_image_url(c.getString(5));
                f.setStudent_number(c.getString(6));
                list.add(f);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
