package com.obteria.macyandlarry.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Turns a request error into a message for the user: the server's "msg" when it sent one, else a
 * reason by the kind of error.
 */
public class VolleyErrorParser {

    public String parse(Context context, VolleyError error) {
        if (error == null) {
            return "请求失败";
        }
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                String msg = new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    return msg;
                }
            } catch (Exception e) {
                // not a JSON answer: fall back to the kind of error
            }
            return "服务器错误(" + error.networkResponse.statusCode + ")";
        }
        if (error instanceof TimeoutError) {
            return "网络请求超时";
        }
        if (error instanceof NetworkError) {
            return "网络连接失败，请检查网络";
        }
        if (error instanceof ParseError) {
            return "数据解析失败";
        }
        return TextUtils.isEmpty(error.getMessage()) ? "请求失败" : error.getMessage();
    }
}
