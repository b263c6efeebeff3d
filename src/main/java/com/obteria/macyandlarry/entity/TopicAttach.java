package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/** A picture of a topic: a thumbnail ending in ".thumb" stands for the source without it. */
public class TopicAttach implements Serializable {
    private static final long serialVersionUID = 1L;

    public String thumb;
    public String source;

    public String getSource() {
        if (source == null && thumb != null && thumb.endsWith(".thumb")) {
            return thumb.substring(0, thumb.length() - ".thumb".length());
        }
        return source;
    }
}
