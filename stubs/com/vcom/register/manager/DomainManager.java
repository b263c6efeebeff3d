// Stand-in for the register module's com.vcom.register.manager.DomainManager: keeps the chosen region's
// server addresses (the app's Domain) in the preferences.
package com.vcom.register.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.obteria.macyandlarry.entity.Domain;

public class DomainManager {
    private static final DomainManager INSTANCE = new DomainManager();

    public static DomainManager getInstance() {
        return INSTANCE;
    }

    /** The stored domain, or null before one is chosen. */
    public Domain getDomain(Context context) {
        String json = context.getSharedPreferences("register_domain", Context.MODE_PRIVATE).getString("domain", null);
        return json == null ? null : new Gson().fromJson(json, Domain.class);
    }

    public void saveDomain(Context context, Domain domain) {
        context.getSharedPreferences("register_domain", Context.MODE_PRIVATE).edit()
                .putString("domain", domain == null ? null : new Gson().toJson(domain)).commit();
    }
}
