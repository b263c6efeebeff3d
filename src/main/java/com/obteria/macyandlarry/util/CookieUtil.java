package com.obteria.macyandlarry.util;

import android.webkit.CookieManager;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.User;

/** Reads a cookie that the signed-in user's server pages have set in the web views. */
public class CookieUtil {
    /** The cookie's value, "" when it is not set. */
    public static String getValue(String key) {
        User user = AccountHelper.getUser(UxinApplication.getContext());
        Domain domain = user == null ? null : user.getDomain();
        if (domain == null || key == null) {
            return "";
        }
        String[] urls = {domain.getApi_url(), domain.getSso_url()};
        for (String url : urls) {
            String cookies = url == null ? null : CookieManager.getInstance().getCookie(url);
            if (cookies == null) {
                continue;
            }
            for (String pair : cookies.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).trim().equals(key)) {
                    return pair.substring(eq + 1).trim();
                }
            }
        }
        return "";
    }
}
