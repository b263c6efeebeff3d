package com.obteria.macyandlarry.util;

import android.text.TextUtils;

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
}
