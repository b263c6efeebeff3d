package com.obteria.macyandlarry.util;

import android.text.TextUtils;

/**
 * Provides two string helpers that build URLs from a base and a relative part.
 */
public class UrlUtils
{
    public static String resolveUrl(String baseUrl, String url)
    {
        if (!TextUtils.isEmpty(url))
        {
            if (!url.startsWith("http"))
            {
                url = baseUrl + url;
            }
        }
        return url;
    }

    /** base and path with exactly one "/" between them. */
    public static String join(String base, String path)
    {
        if (TextUtils.isEmpty(base)) return path;
        if (TextUtils.isEmpty(path)) return base;
        // Only one trailing "/" is trimmed, so "a/" with "b" gives "a/b" and "a/" with "/b" also
        // gives "a/b".
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return path.startsWith("/") ? base + path : base + "/" + path;
    }
}
