// Stand-in for the register module's com.vcom.register.store.DomainCache: the same stored domain as
// DomainManager.
package com.vcom.register.store;

import android.content.Context;

import com.obteria.macyandlarry.entity.Domain;
import com.vcom.register.manager.DomainManager;

public class DomainCache {
    private static final DomainCache INSTANCE = new DomainCache();

    public static DomainCache getInstance() {
        return INSTANCE;
    }

    public void save(Context context, Domain domain) {
        DomainManager.getInstance().saveDomain(context, domain);
    }

    public Domain get(Context context) {
        return DomainManager.getInstance().getDomain(context);
    }
}
