/*
 * Opens the app's single SQLite database through one lazily built, process-wide helper and defines
 * its six tables. Data-access classes get a writable handle through db(context), so every read and
 * write goes through the same helper. onCreate builds every table, and onUpgrade drops each listed
 * table and rebuilds them, so raising VERSION wipes all stored data. The helper keeps the
 * application context rather than the caller's.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obteria.macyandlarry.util.AppConfig;

/** The app's one SQLite database (AppConfig.databaseName) and its tables. */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    /**
     * onUpgrade drops every name in this list and DataManager.clear walks it, so a new table must
     * be listed here as well as created in onCreate.
     */
    static final String[] TABLES = {"t_message", "t_friend", "t_group", "t_groupFriend", "t_app_authority", "t_work_cache"};
    private static DatabaseManager instance;

    private DatabaseManager(Context context) {
        super(context.getApplicationContext(), AppConfig.databaseName, null, VERSION);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        // The first call must pass a non-null context, or instance stays null and db() throws a
        // NullPointerException; once the helper exists, any context, even null, returns it.
        if (instance == null && context != null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    public static SQLiteDatabase db(Context context) {
        return getInstance(context).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // message_id is unique, so MessageDao's replace-on-conflict inserts overwrite the older
        // row of the same message; send_state is text and holds SendStatus numbers as strings.
        db.execSQL("create table t_message (id integer primary key autoincrement, message_id text unique, sender_id text,"
                + " receiver_id text, receiver_type integer, message_type integer, group_id text, is_come integer,"
                + " send_state text, is_read integer, content text, created_at text, audio_path text, audio_length text,"
                + " thumb_image_url text, source_image_url text, message_source text, detail text)");
        db.execSQL("create table t_friend (user_id text primary key, register_name text, real_name text, type text,"
                + " mobile text, header_image_url text, student_number text)");
        db.execSQL("create table t_group (group_id text primary key, group_name text)");
        db.execSQL("create table t_groupFriend (group_id text, user_id text, primary key (group_id, user_id))");
        db.execSQL("create table t_app_authority (user_id text, app_name text, is_open integer, tip text,"
                + " primary key (user_id, app_name))");
        db.execSQL("create table t_work_cache (work_id text primary key, state integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("drop table if exists " + table);
        }
        onCreate(db);
    }

    /** True when the query finds a row. */
    public boolean exists(String sql) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        try {
            // moveToFirst is true only if the query returned at least one row; the cursor is
            // closed even if it throws.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void close(Context context) {
        close();
    }
}
