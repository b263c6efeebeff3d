package com.obteria.macyandlarry.entity;

/** The upload server's answer: issuc 1 on success, the stored file name, a message. */
public class UploadResultEntity {
    public int issuc;
    public String filename;
    public String msg;

    public String getMsg() { return msg; }
}
