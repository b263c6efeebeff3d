// Stand-in for the maker's com.vcom.common.utils.StringUtil: string checks.
package com.vcom.common.utils;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
