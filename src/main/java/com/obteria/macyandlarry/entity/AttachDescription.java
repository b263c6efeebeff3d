/*
 * Describes one serializable attachment: its type code, source and thumbnail addresses, local path
 * and duration. isPic checks the type code, and isNetFile tells uploaded sources from local ones.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/**
 * An attachment of a message or a page: type "1001" picture, "1002" audio; urls are local paths
 * until uploaded.
 */
public class AttachDescription implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String TYPE_PIC = "1001";

    public String type;
    public String source_url;
    public String thumb_url;
    public String local_url;
    public String duration;

    public boolean isPic() { return TYPE_PIC.equals(type); }

    public boolean isNetFile() {
        // Only an http or https source counts as a network file, so a null source or a local
        // storage path gives false.
        return source_url != null && (source_url.startsWith("http://") || source_url.startsWith("https://"));
    }

    public String getThumbImgUrl() { return thumb_url; }
    public void setThumbImgUrl(String url) { this.thumb_url = url; }
    public String getSourseImgUrl() { return source_url; }
    public void setSourseImgUrl(String url) { this.source_url = url; }
    public String getDuration() { return duration; }
}
