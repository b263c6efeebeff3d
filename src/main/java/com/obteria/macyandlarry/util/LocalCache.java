package com.obteria.macyandlarry.util;

import java.util.HashMap;
import java.util.Map;

/** Values kept in memory for the life of the process. */
public class LocalCache {
    private static final Map<String, Object> values = new HashMap<String, Object>();

    public static synchronized Object get(String key) {
        return values.get(key);
    }
}
