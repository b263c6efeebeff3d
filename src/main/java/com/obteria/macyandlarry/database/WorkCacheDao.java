/*
 * Records the state of one piece of homework by its id in t_work_cache, through the application
 * context; saving the same id again overwrites the earlier state because work_id is the primary
 * key.
 */
package com.obteria.macyandlarry.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.obteria.macyandlarry.UxinApplication;

/** The states of homework the user handed in (1 = finished). */
public class WorkCacheDao {
    public void setWorkState(String workId, int state) {
        ContentValues values = new ContentValues();
        values.put("work_id", workId);
        values.put("state", state);
        DatabaseManager.db(UxinApplication.getContext()).insertWithOnConflict("t_work_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
