package com.obteria.macyandlarry.business.web;

import android.content.Context;

import com.obteria.macyandlarry.business.LocalPageManager;
import com.obteria.macyandlarry.business.sso.ServiceUrlBuilder;
import com.obteria.macyandlarry.util.PrefsUtil;

/**
 * The root address of a kind of web page: 4121, the teaching-app pages, start at the installed
 * local page; any other kind is a platform service page.
 */
public class WebUrlBusiness {

    public String getUrl(Context context, int type) {
        if (type == 4121) {
            long version = PrefsUtil.getLong(context, LocalPageManager.ZIP_VERSION_KEY, LocalPageManager.ZIP_BUILD_VERSION);
            return "file://" + LocalPageManager.LOCAL_PAGE_DIR + version + LocalPageManager.HTML_PATH;
        }
        return new ServiceUrlBuilder().getServiceUrl(context, type);
    }
}
