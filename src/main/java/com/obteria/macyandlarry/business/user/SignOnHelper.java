package com.obteria.macyandlarry.business.user;

import android.content.Context;

import com.obteria.macyandlarry.business.sso.SsoManager;
import com.obteria.macyandlarry.util.CacheCleaner;

/**
 * The user's sign-on, as a web page sees it.
 */
public class SignOnHelper {
    private Context context;

    public SignOnHelper(Context context) {
        this.context = context;
    }

    /** A page found the sign-on expired: drop the cached ut and sign on again. */
    public void onAuthTimeout() {
        CacheCleaner.setSsoAuthInfo(null);
        new SsoManager(context).reload();
    }
}
