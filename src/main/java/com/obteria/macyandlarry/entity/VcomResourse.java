package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/** A teaching resource file: its path (url) and file type. */
public class VcomResourse implements Serializable {
    private static final long serialVersionUID = 1L;

    public String path;
    public String file_type;
    public String name;
}
