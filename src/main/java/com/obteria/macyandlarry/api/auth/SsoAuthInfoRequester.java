/*
 * Fetches the signed-in user's sign-on info from the current domain's sign-on server and hands the
 * parsed SSOAuthInfo to the caller's listener. It gets the application context, the stored domain
 * and the current account by itself, so callers pass only the two listeners.
 */
package com.obteria.macyandlarry.api.auth;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.ApiRequest;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;

import java.util.HashMap;
import java.util.Map;

/** The signed-in user's sign-on (SSO) info. */
public class SsoAuthInfoRequester {

    /**
     * GET {sso_url}/sso/authinfo?user_id= → SSOAuthInfo {"ut", "authFlg", "schoolId", "schoolName", "regFlg",
     * "areaInfo": {"areaId", "areaName"}, "schoolClasses": [{"classId", "className", "gradeCode"}],
     * "phoneLeftMoneyTip", "phonePayUrl"}
     */
    public static void requestSsoAuthInfo(Response.Listener<SSOAuthInfo> listener, Response.ErrorListener errorListener) {
        Context context = UxinApplication.getContext();
        Domain domain = ApiRequest.domain(context);
        User user = AccountHelper.getCurrentUser(context);
        Map<String, String> params = new HashMap<String, String>();
        // With no signed-in account, the request is still made, with an empty user_id.
        params.put("user_id", user != null ? user.getUserId() : "");
        new ApiRequest<SSOAuthInfo>(Request.Method.GET, (domain != null ? domain.getSso_url() : null) + "/sso/authinfo",
                params, null, listener, errorListener) {
            // The anonymous subclass overrides parse so the body reaches the listener as an
            // SSOAuthInfo built by the shared GSON instance, not as text.
            @Override
            protected SSOAuthInfo parse(String body) {
                return GSON.fromJson(body, SSOAuthInfo.class);
            }
        }.send(context);
    }
}
