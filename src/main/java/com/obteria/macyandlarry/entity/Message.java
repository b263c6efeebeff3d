package com.obteria.macyandlarry.entity;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A chat or push message, as the server sends it and as the local database keeps it.
 */
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public String message_id;
    public String sender_id;
    public String receiver_id;
    public int receiver_type;
    public int message_type;
    public String group_id;
    public int is_come;
    public Integer send_state;
    public int is_read;
    public String content;
    public String created_at;
    public String audio_path;
    public String audio_length;
    public String thumb_image_url;
    public String source_image_url;
    public String message_source;
    public Detail detail;

    public static class Detail implements Serializable {
        private static final long serialVersionUID = 1L;
        private String title;
        private String format;
        private String content_url;

        public String getTitle() { return title; }
        public String getFormat() { return format; }
        public void setFormat(String format) { this.format = format; }
        public String getContent_url() { return content_url; }
        public void setContent_url(String content_url) { this.content_url = content_url; }
    }

    public String getMessage_id() { return message_id; }
    public int getMessage_type() { return message_type; }
    public String getMessage_source() { return message_source; }
    public String getContent() { return content; }
    public Detail getDetail() { return detail; }
    public String getThumb_image_url() { return thumb_image_url; }
    public String getSource_image_url() { return source_image_url; }

    /** The text a chat bubble or a copy shows: the content, or the title of a forwarded detail. */
    public String parseContent() {
        if (!TextUtils.isEmpty(content)) {
            return content;
        }
        if (detail != null && !TextUtils.isEmpty(detail.getTitle())) {
            return detail.getTitle();
        }
        return "";
    }

    /** The text a notification shows: placeholders for voice and picture messages. */
    public String parseNotifyContent() {
        if (!TextUtils.isEmpty(audio_path)) {
            return "[语音]";
        }
        if (!TextUtils.isEmpty(source_image_url) || !TextUtils.isEmpty(thumb_image_url)) {
            return "[图片]";
        }
        return parseContent();
    }
}
