/*
 * Wraps the three requests of the login flow over ApiRequest: the domain list, the accounts
 * related to a login name, and the login itself. Each one subclasses ApiRequest anonymously, so
 * parse maps the body straight to the typed result with the shared GSON instance. The last two
 * wrap the listener with savingFirst, so the caller's processor handles the result before the
 * listener does.
 */
package com.obteria.macyandlarry.api.login;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.api.ApiRequest;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.vcom.common.http.listener.LocalProcessor;
import com.zhijiao.lingwu.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The domain list, the accounts linked to a login name, and the login itself. */
public class DomainFetcher {

    /** GET {domain_list_url} → [Domain, ...] */
    public static void fetchDomains(Context context, Response.Listener<List<Domain>> listener,
                                    Response.ErrorListener errorListener) {
        // The list address is a fixed string resource, not built from the stored domain's api_url
        // as the other two requests are.
        String url = context.getString(R.string.domain_list_url);
        new ApiRequest<List<Domain>>(Request.Method.GET, url, null, null, listener, errorListener) {
            @Override
            protected List<Domain> parse(String body) {
                // The TypeToken keeps the generic element type, so Gson builds Domain objects
                // rather than maps.
                return GSON.fromJson(body, new TypeToken<List<Domain>>() {
                }.getType());
            }
        }.send(context);
    }

    /** GET {api_url}/user/related?login_name= → [Friend, ...]; the processor gets the list before the listener. */
    public static void fetchRelatedAccounts(Context context, String loginName, Response.Listener<List<Friend>> listener,
                                            Response.ErrorListener errorListener,
                                            LocalProcessor<List<Friend>> processor) {
        Map<String, String> params = new HashMap<String, String>();
        // The login name is sent as given, with no trimming or check for empty.
        params.put("login_name", loginName);
        new ApiRequest<List<Friend>>(Request.Method.GET, ApiRequest.apiUrl(context, "/user/related"), params, null,
                ApiRequest.savingFirst(context, processor, listener), errorListener) {
            @Override
            protected List<Friend> parse(String body) {
                return GSON.fromJson(body, new TypeToken<List<Friend>>() {
                }.getType());
            }
        }.send(context);
    }

    /** POST {api_url}/user/login (register_name, password) → User; the processor gets the same User first. */
    public static void login(Context context, String registerName, String password, Response.Listener<User> listener,
                             Response.ErrorListener errorListener, LocalProcessor<User> processor) {
        // The credentials go as POST parameters, unlike the query parameters of the two GET
        // requests above.
        Map<String, String> params = new HashMap<String, String>();
        params.put("register_name", registerName);
        params.put("password", password);
        new ApiRequest<User>(Request.Method.POST, ApiRequest.apiUrl(context, "/user/login"), params, null,
                ApiRequest.savingFirst(context, processor, listener), errorListener) {
            @Override
            protected User parse(String body) {
                // The whole body is the User. Unlike FriendRequester.requestContacts, nothing is
                // merged from the stored account here.
                return GSON.fromJson(body, User.class);
            }
        }.send(context);
    }
}
