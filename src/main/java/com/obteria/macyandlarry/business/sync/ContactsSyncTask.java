package com.obteria.macyandlarry.business.sync;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.contacts.FriendRequester;
import com.obteria.macyandlarry.business.ContactsSyncHelper;
import com.obteria.macyandlarry.util.PrefsUtil;

/**
 * Background contacts sync after sign-in. Until one finishes, the CONTACTS_REFRESH_KEY flag stays
 * set, so a sync that is stopped or fails is run again by the settings screen.
 */
public class ContactsSyncTask {
    private static boolean running;
    private Context context;

    public ContactsSyncTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        PrefsUtil.putBoolean(context, ContactsSyncHelper.CONTACTS_REFRESH_KEY, true);
        FriendRequester.updateContacts(context, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                if (running) {
                    running = false;
                    new ContactsSyncHelper().onContactsUpdated(context);
                    PrefsUtil.putBoolean(context, ContactsSyncHelper.CONTACTS_REFRESH_KEY, false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                running = false;
            }
        });
    }

    /** Stops waiting for the running sync; the flag is left set. */
    public void stop() {
        running = false;
    }
}
