/*
 * Sends a chat message in steps. Any attachment field that names a local file is uploaded, one
 * upload at a time, and its value is replaced with the returned server path. Then all fields are
 * posted to /message/send. The posted answer is parsed into a Message.
 */
package com.obteria.macyandlarry.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.obteria.macyandlarry.api.file.AttachmentUploadService;
import com.obteria.macyandlarry.entity.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Chat messages on the server. */
public class MessageApi {

    /**
     * Sends one message: its local voice and image files are uploaded first (AttachmentUploadService), then
     * POST {api_url}/message/send (sender_id, receiver_id, receiver_type, message_type, group_id, content,
     * audio_path, thumb_image_url, source_image_url, created_at) → the stored Message with its message_id.
     */
    public static class SendRequest {

        /** The server path of the last sent message's voice clip. */
        public static String audioPath = "";

        /**
         * Null message fields are sent as empty strings, because ApiRequest replaces null
         * parameter values.
         */
        public static void post(Context context, Message message, Response.Listener<Message> listener,
                                Response.ErrorListener errorListener) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("sender_id", message.sender_id);
            params.put("receiver_id", message.receiver_id);
            params.put("receiver_type", String.valueOf(message.receiver_type));
            params.put("message_type", String.valueOf(message.message_type));
            params.put("group_id", message.group_id);
            params.put("content", message.content);
            params.put("audio_path", message.audio_path);
            params.put("thumb_image_url", message.thumb_image_url);
            params.put("source_image_url", message.source_image_url);
            params.put("created_at", message.created_at);
            // Only these three fields are checked, in this order. A field counts as local only
            // when it names an existing file, so server paths and empty values are sent as they
            // are.
            List<String> localFiles = new ArrayList<String>();
            for (String key : new String[]{"audio_path", "thumb_image_url", "source_image_url"}) {
                if (params.get(key) != null && new File(params.get(key)).isFile()) {
                    localFiles.add(key);
                }
            }
            // The application context is passed so the upload chain holds no reference to the
            // calling screen.
            uploadThenSend(context.getApplicationContext(), params, localFiles, listener, errorListener);
        }

        private static void uploadThenSend(final Context context, final Map<String, String> params,
                                           final List<String> localFiles, final Response.Listener<Message> listener,
                                           final Response.ErrorListener errorListener) {
            // Base case, reached once every local file has been replaced by its server path.
            if (localFiles.isEmpty()) {
                // Set when the send is queued, not when it succeeds.
                audioPath = params.get("audio_path") != null ? params.get("audio_path") : "";
                new ApiRequest<Message>(Request.Method.POST, ApiRequest.apiUrl(context, "/message/send"), params, null,
                        listener, errorListener) {
                    @Override
                    protected Message parse(String body) {
                        return GSON.fromJson(body, Message.class);
                    }
                }.send(context);
                return;
            }
            // remove(0) consumes the list, so each call uploads one file and recurses. For
            // example, with local audio and source files: call 1 uploads audio, call 2 uploads
            // source, call 3 posts.
            final String key = localFiles.remove(0);
            // A failed upload goes straight to errorListener and ends the chain, so the message is
            // not posted.
            AttachmentUploadService.upload(params.get(key), new Response.Listener<String>() {
                @Override
                public void onResponse(String path) {
                    // Every "/uxin" in the returned path is removed before it replaces the local
                    // file path.
                    params.put(key, path.replace("/uxin", ""));
                    uploadThenSend(context, params, localFiles, listener, errorListener);
                }
            }, errorListener);
        }
    }
}
