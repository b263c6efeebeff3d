package com.obteria.macyandlarry.pojo;

/** A file of a page's audio list: format, name, size in bytes (as text) and url. */
public class ResFileEntity {
    public String format;
    public String name;
    public String size;
    public String url;
}
