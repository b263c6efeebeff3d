package com.obteria.macyandlarry.entity;

/** A published web package: the app version it is for and its own version. */
public class ZipVersion {
    private String uxin_version;
    private String extend_web_version;

    public String getUxin_version() { return uxin_version; }
    public String getExtend_web_version() { return extend_web_version; }
}
