package com.obteria.macyandlarry.net.upload;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.ApiRequest;
import com.obteria.macyandlarry.entity.Domain;

import java.io.File;
import java.util.Map;

/** Multipart upload of files under their form field names; the answer is the body text. */
public class MultipartUploader {

    /**
     * POST multipart to url, or, when url is null, to {upload_url}/voice/upload of the current domain,
     * which answers {"issuc": 1, "filename": "<url of the stored file>", "msg": ""}.
     */
    public static void upload(String url, Map<String, String> params, Map<String, File> files,
                              Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Context context = UxinApplication.getContext();
        if (url == null) {
            Domain domain = ApiRequest.domain(context);
            url = (domain != null ? domain.getUpload_url() : null) + "/voice/upload";
        }
        new ApiRequest<String>(Request.Method.POST, url, params, files, listener, errorListener).send(context);
    }
}
