package com.obteria.macyandlarry.business.sso;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.auth.SsoAuthInfoRequester;
import com.obteria.macyandlarry.business.account.ChangePasswordTask;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.util.CacheCleaner;

/**
 * The signed-in user's single sign-on info (ut, school, classes): the cached copy, a fresh fetch
 * from the server, and signing on again.
 */
public class SsoManager {
    private static boolean fetching;
    private Context context;

    public SsoManager(Context context) {
        this.context = context;
    }

    /** The cached info when it holds a ut, else fetched from the server. */
    public void load(Response.Listener<SSOAuthInfo> listener, Response.ErrorListener errorListener) {
        SSOAuthInfo cached = CacheCleaner.getSsoAuthInfo();
        if (cached != null && !TextUtils.isEmpty(cached.getUt())) {
            listener.onResponse(cached);
        } else {
            refresh(listener, errorListener);
        }
    }

    /** Fetches the info from the server; a usable answer replaces the cached one. */
    public void refresh(final Response.Listener<SSOAuthInfo> listener, final Response.ErrorListener errorListener) {
        fetching = true;
        SsoAuthInfoRequester.requestSsoAuthInfo(new Response.Listener<SSOAuthInfo>() {
            @Override
            public void onResponse(SSOAuthInfo info) {
                fetching = false;
                if (info != null && !TextUtils.isEmpty(info.getUt())) {
                    CacheCleaner.setSsoAuthInfo(info);
                }
                if (listener != null) {
                    listener.onResponse(info);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetching = false;
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        });
    }

    /** Signs on again (fresh info into the cache) unless a fetch is already under way. */
    public void reload() {
        if (!fetching) {
            refresh(null, null);
        }
    }

    /** The settings tab's account row: the change-password page (4113), handed back as an OpenPageEvent. */
    public void execute(Context context) {
        new ChangePasswordTask(context, 4113).start();
    }
}
