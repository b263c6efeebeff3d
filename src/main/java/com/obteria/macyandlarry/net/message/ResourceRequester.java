/*
 * Wraps one GET to the resource lookup. The three arguments become request parameters, ApiRequest
 * sends the call, and the overridden parse maps the body with Gson into a ResDescription for the
 * listener; failures go to errorListener.
 */
package com.obteria.macyandlarry.net.message;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.obteria.macyandlarry.api.ApiRequest;
import com.obteria.macyandlarry.entity.ResDescription;

import java.util.HashMap;
import java.util.Map;

/** Teaching resources described by their rcode. */
public class ResourceRequester {

    /**
     * GET {api_url}/resource/rcode?rs_type=&rcode=&register_name=
     * → {"res_list": [{"path", "file_type", "name"}, ...]}
     */
    public static void requestResourceByRcode(Context context, String rsType, String rcode, String registerName,
                                              Response.Listener<ResDescription> listener,
                                              Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("rs_type", rsType);
        params.put("rcode", rcode);
        params.put("register_name", registerName);
        new ApiRequest<ResDescription>(Request.Method.GET, ApiRequest.apiUrl(context, "/resource/rcode"), params, null,
                listener, errorListener) {
            @Override
            protected ResDescription parse(String body) {
                // If the body lacks res_list, that field stays null, which is why hasContent
                // checks for null as well as for an empty list.
                return GSON.fromJson(body, ResDescription.class);
            }
        }.send(context);
    }
}
