/*
 * Stores chat and notice messages in t_message and builds its conversation queries from shared
 * where-fragments. SINGLE binds two arguments (the same user id twice) and GROUP binds one; args()
 * and draftWhere supply the matching count. Drafts live in the same table, marked by send_state
 * equal to DRAFT's text, and page queries leave them out. saveMessage replaces rows by message_id
 * and keeps detail as Gson JSON, which read() parses back.
 */
package com.obteria.macyandlarry.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.config.SendStatus;
import com.obteria.macyandlarry.entity.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages (t_message). A conversation is a single chat ("1", with a user: no group, that
 * user as sender or receiver) or a group chat ("2", by group id). Drafts are rows in DRAFT state.
 */
public class MessageDao {
    /**
     * Matches messages without a group in which the user is the sender or the receiver; both
     * placeholders take the same id.
     */
    private static final String SINGLE = "(group_id is null or group_id = '') and (sender_id = ? or receiver_id = ?)";
    private static final String GROUP = "group_id = ?";
    /**
     * SendStatus.DRAFT is concatenated as its text '4', the same form saveMessage stores in
     * send_state.
     */
    private static final String DRAFT = " and send_state = '" + SendStatus.DRAFT + "'";
    /** Chat messages: the types a chat shows and marks read. */
    private static final String CHAT = "message_type < 5";
    /**
     * The null test is needed because in SQL null != '4' is not true, so without it messages that
     * have no state would be dropped.
     */
    private static final String NOT_DRAFT = " and (send_state is null or send_state != '" + SendStatus.DRAFT + "')";

    /**
     * Returns one argument for GROUP and two for SINGLE, matching their placeholder counts.
     */
    private static String[] args(String conversationId, boolean group) {
        return group ? new String[]{conversationId} : new String[]{conversationId, conversationId};
    }

    private static SQLiteDatabase db(Context context) {
        return DatabaseManager.db(context);
    }

    /**
     * Any type other than '2' is treated as a single chat; only messages of type below 5 are
     * marked read.
     */
    public void markAsRead(Context context, String conversationId, String type) {
        boolean group = "2".equals(type);
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        db(context).update("t_message", values, (group ? GROUP : SINGLE) + " and " + CHAT, args(conversationId, group));
    }

    /**
     * Marks every message of this type read, across all conversations.
     */
    public void markAsRead(Context context, int msgType) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        db(context).update("t_message", values, "message_type = ?", new String[]{String.valueOf(msgType)});
    }

    /**
     * Uses the application context rather than a caller's; returns 0 if the count query yields no
     * row.
     */
    public int getUnreadCount(int msgType) {
        Cursor c = db(UxinApplication.getContext()).rawQuery(
                "select count(*) from t_message where message_type = ? and is_read = 0", new String[]{String.valueOf(msgType)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Whether a chat message is stored unread. */
    public boolean hasUnreadChats(Context context) {
        return DatabaseUtils.queryNumEntries(db(context), "t_message", CHAT + " and is_read = 0") > 0;
    }

    private static String draftWhere(String receiverId, String groupId, List<String> args) {
        // A null or empty groupId selects the single chat with receiverId. E.g. ("u1", "") adds u1
        // twice and returns SINGLE plus DRAFT, while ("u1", "g1") adds only g1 and returns GROUP
        // plus DRAFT.
        boolean group = groupId != null && groupId.length() > 0;
        String id = group ? groupId : receiverId;
        args.add(id);
        if (!group) {
            args.add(id);
        }
        return (group ? GROUP : SINGLE) + DRAFT;
    }

    public void deleteDraft(Context context, String receiverId, String groupId) {
        List<String> args = new ArrayList<String>();
        String where = draftWhere(receiverId, groupId, args);
        db(context).delete("t_message", where, args.toArray(new String[0]));
    }

    public String getDraft(Context context, String receiverId, String groupId) {
        List<String> args = new ArrayList<String>();
        String where = draftWhere(receiverId, groupId, args);
        // If several drafts are stored, the one with the highest autoincrement id, the last
        // inserted, is returned; null if there is none.
        Cursor c = db(context).rawQuery("select content from t_message where " + where + " order by id desc limit 1",
                args.toArray(new String[0]));
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Stores the message, replacing one with the same message_id; true when stored. */
    public boolean saveMessage(Context context, Message m) {
        ContentValues v = new ContentValues();
        v.put("message_id", m.message_id);
        v.put("sender_id", m.sender_id);
        v.put("receiver_id", m.receiver_id);
        v.put("receiver_type", m.receiver_type);
        v.put("message_type", m.message_type);
        v.put("group_id", m.group_id);
        v.put("is_come", m.is_come);
        // send_state is stored as text, so SendStatus numbers become strings such as '4', which
        // DRAFT and NOT_DRAFT compare against.
        v.put("send_state", m.send_state == null ? null : m.send_state.toString());
        v.put("is_read", m.is_read);
        v.put("content", m.content);
        v.put("created_at", m.created_at);
        v.put("audio_path", m.audio_path);
        v.put("audio_length", m.audio_length);
        v.put("thumb_image_url", m.thumb_image_url);
        v.put("source_image_url", m.source_image_url);
        v.put("message_source", m.message_source);
        v.put("detail", m.detail == null ? null : new Gson().toJson(m.detail));
        // REPLACE deletes the old row with the same message_id and inserts a new one, so the local
        // id changes on every save; insertWithOnConflict returns -1 on failure.
        long rowId = db(context).insertWithOnConflict("t_message", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId != -1) {
            // The new row id is written back so the caller's object carries its current local id.
            m.id = rowId;
        }
        return rowId != -1;
    }

    public boolean deleteMessage(Context context, String messageId) {
        return db(context).delete("t_message", "message_id = ?", new String[]{messageId}) > 0;
    }

    /** Deletes the row stored under a local (temporary, numeric) message id. */
    public boolean deleteMessageById(Context context, int localMessageId) {
        // The local id is compared as text against message_id, so this only finds rows that were
        // saved with that number as their message_id.
        return deleteMessage(context, String.valueOf(localMessageId));
    }

    public void updateSendState(Context context, String messageId, String state) {
        ContentValues values = new ContentValues();
        values.put("send_state", state);
        db(context).update("t_message", values, "message_id = ?", new String[]{messageId});
    }

    /** One page of a conversation's messages (drafts excluded), newest first. */
    public List<Message> queryMessages(Context context, String conversationId, String conversationType, int offset, int limit) {
        boolean group = "2".equals(conversationType);
        // Sorted by created_at as text, with id breaking ties; limit and offset are concatenated,
        // e.g. offset 20 with limit 20 gives the second page of 20.
        Cursor c = db(context).rawQuery("select * from t_message where " + (group ? GROUP : SINGLE) + " and " + CHAT
                + NOT_DRAFT + " order by created_at desc, id desc limit " + limit + " offset " + offset, args(conversationId, group));
        List<Message> list = new ArrayList<Message>();
        try {
            while (c.moveToNext()) {
                list.add(read(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static Message read(Cursor c) {
        Message m = new Message();
        // Columns are looked up by name because the query selects *.
        m.id = c.getLong(c.getColumnIndex("id"));
        m.message_id = c.getString(c.getColumnIndex("message_id"));
        m.sender_id = c.getString(c.getColumnIndex("sender_id"));
        m.receiver_id = c.getString(c.getColumnIndex("receiver_id"));
        m.receiver_type = c.getInt(c.getColumnIndex("receiver_type"));
        m.message_type = c.getInt(c.getColumnIndex("message_type"));
        m.group_id = c.getString(c.getColumnIndex("group_id"));
        m.is_come = c.getInt(c.getColumnIndex("is_come"));
        String state = c.getString(c.getColumnIndex("send_state"));
        // Null or empty text reads back as a null state; any other text must parse as an integer,
        // or valueOf throws NumberFormatException.
        m.send_state = state == null || state.length() == 0 ? null : Integer.valueOf(state);
        m.is_read = c.getInt(c.getColumnIndex("is_read"));
        m.content = c.getString(c.getColumnIndex("content"));
        m.created_at = c.getString(c.getColumnIndex("created_at"));
        m.audio_path = c.getString(c.getColumnIndex("audio_path"));
        m.audio_length = c.getString(c.getColumnIndex("audio_length"));
        m.thumb_image_url = c.getString(c.getColumnIndex("thumb_image_url"));
        m.source_image_url = c.getString(c.getColumnIndex("source_image_url"));
        m.message_source = c.getString(c.getColumnIndex("message_source"));
        String detail = c.getString(c.getColumnIndex("detail"));
        // detail holds the Gson JSON written by saveMessage and is parsed back into
        // Message.Detail.
        m.detail = detail == null ? null : new Gson().fromJson(detail, Message.Detail.class);
        return m;
    }
}
