package com.obteria.macyandlarry.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.ApiRequest;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The user's rights to the teaching apps (t_app_authority): one row per account and app title, open or not,
 * with the text to show when it is not. Fetched from the server's
 * api_url + "/app/authority?user_id=" list of {appName, isOpen, tip}.
 */
public class JiaoXueYingYongDBO {
    /** "" when the app titled title may be opened, else the text to show instead. */
    public String getClosedTip(Context context, String title) {
        User user = AccountHelper.getUser(context);
        Cursor c = DatabaseManager.db(context).rawQuery("select is_open, tip from t_app_authority where user_id = ? and app_name = ?",
                new String[]{user == null ? "" : user.getUserId(), title == null ? "" : title});
        try {
            if (!c.moveToFirst() || c.getInt(0) == 1) {
                return "";
            }
            String tip = c.getString(1);
            return tip == null || tip.length() == 0 ? title + "暂未开通" : tip;
        } finally {
            c.close();
        }
    }

    /** Fetches the rights from the server; blocks, so call it off the main thread. */
    public JSONArray loadAuthority(Context context) throws VolleyError {
        User user = AccountHelper.getUser(context);
        if (user == null) {
            throw new VolleyError("no signed-in user");
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ApiRequest.apiUrl(context, "/app/authority?user_id=" + Uri.encode(user.getUserId()))).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new VolleyError("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return new JSONArray(out.toString("UTF-8"));
        } catch (VolleyError e) {
            throw e;
        } catch (Exception e) {
            throw new VolleyError(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Replaces the signed-in account's stored rights with the fetched list. */
    public void saveAuthority(Context context, JSONArray authority) {
        User user = AccountHelper.getUser(context);
        String userId = user == null ? "" : user.getUserId();
        SQLiteDatabase db = DatabaseManager.db(context);
        db.beginTransaction();
        try {
            db.delete("t_app_authority", "user_id = ?", new String[]{userId});
            for (int i = 0; i < authority.length(); i++) {
                JSONObject item = authority.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("user_id", userId);
                values.put("app_name", item.optString("appName"));
                values.put("is_open", item.optBoolean("isOpen") ? 1 : 0);
                values.put("tip", item.optString("tip"));
                db.insertWithOnConflict("t_app_authority", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
