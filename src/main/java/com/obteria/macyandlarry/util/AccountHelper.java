/*
 * Keeps the signed-in User as Gson JSON under one preferences key and in a static cache. getUser
 * loads it lazily on first use. saveUser replaces both the cache and the stored JSON, and a null
 * user stores an empty string, which getUser treats as signed out. get, getCurrentUser,
 * getLoginUser and getAccount all return getUser's value. The other methods write unread counters
 * and per-kind sync stamps under fixed keys, two of which MsgPushService reads back.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;

import com.google.gson.Gson;
import com.obteria.macyandlarry.entity.User;

/** The signed-in account, kept as JSON in the preferences and cached in memory. */
public class AccountHelper {

    private static final String KEY_USER = "current_user";
    /**
     * Shared by all callers. Once loaded it is not read from preferences again, so a value written
     * there by other code stays unseen until saveUser replaces the cache.
     */
    private static User cachedUser;

    /** The signed-in user, or null when nobody is signed in. */
    public static synchronized User getUser(Context context) {
        // When storage holds nothing or bad JSON the cache stays null, so every later call tries
        // the read again.
        if (cachedUser == null) {
            String json = PrefsUtil.getString(context, KEY_USER, "");
            if (json != null && json.length() > 0) {
                try {
                    cachedUser = new Gson().fromJson(json, User.class);
                } catch (Exception e) {
                    // A malformed stored value is logged and treated as signed out.
                    e.printStackTrace();
                }
            }
        }
        return cachedUser;
    }

    public static User get(Context context) { return getUser(context); }

    public static User getCurrentUser(Context context) { return getUser(context); }

    public static User getLoginUser(Context context) { return getUser(context); }

    public static User getAccount(Context context) { return getUser(context); }

    /**
     * Both synchronized static methods lock the class, so a load cannot interleave with a save and
     * put the old stored value back over the new cache.
     */
    public static synchronized void saveUser(Context context, User user) {
        cachedUser = user;
        PrefsUtil.putString(context, KEY_USER, user == null ? "" : new Gson().toJson(user));
    }

    /** Saves the signed-in account (the user object carries its password and domain). */
    public static void saveLoginUser(Context context, User user) { saveUser(context, user); }

    /** Signs the account out locally, its sign-on info (ut) with it. */
    public static void reset(Context context) {
        // Clears the cache and stores an empty string, so later reads return null until the next
        // save.
        saveUser(context, null);
        CacheCleaner.setSsoAuthInfo(null);
    }

    public static void clearUnreadCount(Context context, String key) {
        // For example, key "group_12" sets "unread_count_group_12" to 0.
        PrefsUtil.putLong(context, "unread_count_" + key, 0L);
    }

    public static void savePublicMessageSyncAt(Context context, String time) {
        PrefsUtil.putString(context, "public_message_sync_at", time);
    }

    public static void saveP2pMessageSyncAt(Context context, String time) {
        // This key and the group key below are the two that MsgPushService sends as request
        // parameters.
        PrefsUtil.putString(context, "p2p_message_sync_at", time);
    }

    public static void saveGroupMessageSyncAt(Context context, String time) {
        PrefsUtil.putString(context, "group_message_sync_at", time);
    }

    public static void saveSchoolNoMsgSyncAt(Context context, String time) {
        PrefsUtil.putString(context, "school_no_msg_sync_at", time);
    }

    public static void saveSendRecordSyncAt(Context context, String time) {
        PrefsUtil.putString(context, "send_record_sync_at", time);
    }
}
