package com.obteria.macyandlarry.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** Wipes the local data of the signed-in account. */
public class DataManager {
    private static final DataManager instance = new DataManager();

    public static DataManager getInstance() {
        return instance;
    }

    public void clear(Context context) {
        SQLiteDatabase db = DatabaseManager.db(context);
        for (String table : DatabaseManager.TABLES) {
            // The app rights are kept per account: each is refreshed on its own 4-hour clock.
            if (!"t_app_authority".equals(table)) {
                db.delete(table, null, null);
            }
        }
    }
}
