package com.obteria.macyandlarry.business.sso;

import android.content.Context;
import android.net.Uri;

import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.vcom.register.manager.DomainManager;

/**
 * The signed-on address of a platform service page (e.g. 4148 online customer service, 4113
 * change password) on the current area's sign-on server.
 */
public class ServiceUrlBuilder {

    public String getServiceUrl(Context context, int serviceCode) {
        Domain domain = DomainManager.getInstance().getDomain(context);
        if (domain == null || domain.getSso_url() == null) {
            return "";
        }
        SSOAuthInfo info = CacheCleaner.getSsoAuthInfo();
        String ut = info == null || info.getUt() == null ? "" : info.getUt();
        return domain.getSso_url() + "/sso/service?code=" + serviceCode + "&ut=" + Uri.encode(ut);
    }
}
