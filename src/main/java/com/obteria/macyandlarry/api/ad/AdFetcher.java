package com.obteria.macyandlarry.api.ad;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.obteria.macyandlarry.api.ApiRequest;

/** The ads shown by the web pages: GET {api_url}/ads → {"ads": {"infosList": [{"keywords": <version>, ...}]}} as text. */
public class AdFetcher {

    public static void fetchAds(Context context, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        new ApiRequest<String>(Request.Method.GET, ApiRequest.apiUrl(context, "/ads"), null, null, listener,
                errorListener).send(context);
    }
}
