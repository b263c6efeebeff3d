package com.obteria.macyandlarry.util;

import android.webkit.MimeTypeMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Static string helpers. */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** String.valueOf for anything, "" for null. */
    public static String toText(Object o) {
        return o == null ? "" : o.toString();
    }

    /** The number in a string, 0 when it is null, blank or not a number. */
    public static int parseInt(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int toInteger(String s) {
        return parseInt(s);
    }

    /** A number, or the number in any value's text; 0 otherwise. */
    public static int toInt(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return parseInt(o == null ? null : o.toString());
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** Seconds as "hh:mm:ss". */
    public static String formatDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** Notification text: tags removed, line breaks and runs of spaces made one space. */
    public static String cleanText(String s) {
        if (s == null) {
            return "";
        }
        return s.replaceAll("<[^>]*>", "").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    /** The lower-case extension (no dot) of a url or path, "" when it has none. */
    public static String getExtension(String urlOrPath) {
        String name = FileUtil.getUrlFileName(urlOrPath);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    public static String getFileExtension(String path) {
        return getExtension(path);
    }

    public static String getFileType(String url) {
        return getExtension(url);
    }

    public static String getMimeType(String ext) {
        String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        return type == null ? "*/*" : type;
    }
}
