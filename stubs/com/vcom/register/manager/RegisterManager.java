// Stand-in for the register module's com.vcom.register.manager.RegisterManager: the server info of the
// chosen region (its download address among them).
package com.vcom.register.manager;

import android.content.Context;

import com.obteria.macyandlarry.entity.Domain;

public class RegisterManager {
    private static final RegisterManager INSTANCE = new RegisterManager();

    public static RegisterManager getInstance() {
        return INSTANCE;
    }

    /** The stored domain; an empty one (no addresses) before a region is chosen. */
    public Domain getServerInfo(Context context) {
        Domain domain = DomainManager.getInstance().getDomain(context);
        return domain != null ? domain : new Domain();
    }
}
