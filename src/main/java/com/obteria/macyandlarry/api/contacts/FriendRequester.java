/*
 * Requests the current user's address book from the /contacts endpoint in two ways. updateContacts
 * writes the friends and groups lists into the local database. requestContacts takes out the
 * account's own profile and hands it to a processor, then to the listener. Both send the same
 * user_id parameter, built by params from the current account. In updateContacts the saving
 * happens inside parse, so it runs before the listener gets its null result.
 */
package com.obteria.macyandlarry.api.contacts;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.api.ApiRequest;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.GroupInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.vcom.common.http.listener.LocalProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's address book: GET {api_url}/contacts?user_id=
 * → {"user": User, "friends": [Friend, ...], "groups": [{"group_id", "group_name", "members": [Friend, ...]}, ...]}
 */
public class FriendRequester {

    /** Fetches the whole address book and stores it in the local database (friends, groups, group members). */
    public static void updateContacts(final Context context, Response.Listener<Void> listener,
                                      Response.ErrorListener errorListener) {
        new ApiRequest<Void>(Request.Method.GET, ApiRequest.apiUrl(context, "/contacts"), params(context), null,
                listener, errorListener) {
            @Override
            protected Void parse(String body) {
                // The body is parsed once into a JsonObject, and each list is read from its own
                // key of that object.
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                List<Friend> friends = GSON.fromJson(json.get("friends"), new TypeToken<List<Friend>>() {
                }.getType());
                List<GroupInfo> groups = GSON.fromJson(json.get("groups"), new TypeToken<List<GroupInfo>>() {
                }.getType());
                // Friends are saved before groups. The request's result is null: its real work is
                // these two saves.
                new FriendDao().saveFriends(context, friends);
                new GroupDao().saveGroups(context, groups);
                return null;
            }
        }.send(context);
    }

    /**
     * The same answer's "user" (the account's own profile); the processor saves it before the listener.
     * The password, domain and session that only the device knows are kept from the stored account.
     */
    public static void requestContacts(final Context context, Response.Listener<User> listener,
                                       Response.ErrorListener errorListener, LocalProcessor<User> processor) {
        // Same URL and parameters as updateContacts; only parsing differs, and nothing is written
        // to the friend or group tables here.
        new ApiRequest<User>(Request.Method.GET, ApiRequest.apiUrl(context, "/contacts"), params(context), null,
                ApiRequest.savingFirst(context, processor, listener), errorListener) {
            @Override
            protected User parse(String body) throws Exception {
                // Only the "user" member is mapped to User; the friends and groups in the same
                // answer are ignored.
                User user = GSON.fromJson(GSON.fromJson(body, JsonObject.class).get("user"), User.class);
                // A missing or null "user" becomes an exception, so the listener and processor
                // never receive null.
                if (user == null) {
                    throw new Exception("no user in the answer");
                }
                // Fields are merged from the stored account. Password, domain and flag_of_updating
                // always come from it, while the session id is copied only when the answer carries
                // none, so a session sent by the server wins.
                User stored = AccountHelper.getCurrentUser(context);
                // With no stored account, the answer's user is returned unchanged.
                if (stored != null) {
                    user.setPassword(stored.getPassword());
                    user.setDomain(stored.getDomain());
                    if (user.getSessionId() == null) {
                        user.setSessionId(stored.getSessionId());
                    }
                    user.setFlag_of_updating(stored.getFlag_of_updating());
                }
                return user;
            }
        }.send(context);
    }

    /**
     * Builds the single user_id parameter; with no signed-in account the id is sent empty.
     */
    private static Map<String, String> params(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        User user = AccountHelper.getCurrentUser(context);
        params.put("user_id", user != null ? user.getUserId() : "");
        return params;
    }
}
