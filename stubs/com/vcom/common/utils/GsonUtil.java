// Stand-in for the maker's com.vcom.common.utils.GsonUtil: JSON to and from objects with Gson.
package com.vcom.common.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vcom.common.exception.DataParseError;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    /** The parsed value; null for null or empty input. */
    public static <T> T fromJson(String json, TypeToken<T> type) throws DataParseError {
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        try {
            return GSON.fromJson(json, type.getType());
        } catch (RuntimeException e) {
            throw new DataParseError(e.getMessage());
        }
    }

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }
}
