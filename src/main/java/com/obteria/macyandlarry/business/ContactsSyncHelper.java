package com.obteria.macyandlarry.business;

import android.content.Context;

import com.obteria.macyandlarry.activity.base.FileOpener;

/**
 * Contacts sync bookkeeping: the flag that asks for a sync, and what follows a finished one.
 */
public class ContactsSyncHelper {
    /** Preference (boolean): the contacts must be synced again. */
    public static final String CONTACTS_REFRESH_KEY = "contacts_refresh_key";

    /** After the contacts were updated: show the tip on the contacts tab. */
    public void onContactsUpdated(Context context) {
        FileOpener.setContactsTabVisible(context, true);
    }
}
