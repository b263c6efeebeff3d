package com.obteria.macyandlarry.api.file;

import android.content.Context;

import com.android.volley.Response;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.ApiRequest;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.net.upload.MultipartUploader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads one attachment file: POST multipart {upload_url}/upload, field "file"
 * → text: the stored file's path relative to the upload/download address (e.g. "/uxin/files/<name>").
 */
public class AttachmentUploadService {

    public static void upload(String localPath, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Context context = UxinApplication.getContext();
        Domain domain = ApiRequest.domain(context);
        Map<String, File> files = new HashMap<String, File>();
        files.put("file", new File(localPath));
        MultipartUploader.upload((domain != null ? domain.getUpload_url() : null) + "/upload", null, files,
                listener, errorListener);
    }
}
