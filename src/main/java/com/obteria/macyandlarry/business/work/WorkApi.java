/*
 * Base for the homework-finished reports. Subclasses supply only the endpoint path, and
 * submitFinished builds the form, sends it through ApiRequest and waits on a Volley RequestFuture.
 * A timeout, a request error or an answer whose success is not true all reach the caller as an
 * exception.
 */
package com.obteria.macyandlarry.business.work;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.ApiRequest;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Tells the server that a homework is done: POST {api_url}{path} with user_id, state, work (its id
 * or the page's JSON) and finished → {"success": true|false, "message": ...}. Blocks, so it is
 * called off the main thread.
 */
public abstract class WorkApi {

    /**
     * The path is appended to the api address by ApiRequest.apiUrl.
     */
    protected abstract String path();

    public void submitFinished(int state, String work, boolean finished) throws Exception {
        Context context = UxinApplication.getContext();
        User user = AccountHelper.getCurrentUser(context);
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", user != null ? user.getUserId() : "");
        params.put("state", String.valueOf(state));
        // A null work is sent as empty text, so the parameter is always present.
        params.put("work", work == null ? "" : work);
        params.put("finished", String.valueOf(finished));
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future serves as both listener and error listener, so get either returns the body or
        // throws ExecutionException.
        new ApiRequest<String>(Request.Method.POST, ApiRequest.apiUrl(context, path()), params, null, future, future)
                .send(context);
        String body;
        try {
            // Waits at most 30 seconds; after that a TimeoutException goes to the caller.
            body = future.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the cause, so callers see the Volley error itself rather than the
            // ExecutionException around it.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        JSONObject json = new JSONObject(body);
        // optBoolean is false when success is missing, so such an answer fails too. The error text
        // is message, which is empty when absent.
        if (!json.optBoolean("success")) {
            throw new VolleyError(json.optString("message"));
        }
    }
}
