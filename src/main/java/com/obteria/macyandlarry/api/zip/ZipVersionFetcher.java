/*
 * Fetches the list of published web-package versions from the api server and hands it to the
 * listener as ZipVersion objects, parsed in an anonymous ApiRequest subclass.
 */
package com.obteria.macyandlarry.api.zip;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.api.ApiRequest;
import com.obteria.macyandlarry.entity.ZipVersion;

import java.util.List;

/** The published web-package versions: GET {api_url}/zip/versions → [{"uxin_version", "extend_web_version"}, ...] */
public class ZipVersionFetcher {

    public static void fetchZipVersions(Context context, Response.Listener<List<ZipVersion>> listener,
                                        Response.ErrorListener errorListener) {
        new ApiRequest<List<ZipVersion>>(Request.Method.GET, ApiRequest.apiUrl(context, "/zip/versions"), null, null,
                listener, errorListener) {
            @Override
            protected List<ZipVersion> parse(String body) {
                // The TypeToken lets Gson build a List of ZipVersion from the top-level JSON
                // array; an empty array gives an empty list.
                return GSON.fromJson(body, new TypeToken<List<ZipVersion>>() {
                }.getType());
            }
        }.send(context);
    }
}
