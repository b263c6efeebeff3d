package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/** One image of the image viewer: its url and thumbnail. */
public class ImageDetailEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public String url;
    public String thumbnail;
}
