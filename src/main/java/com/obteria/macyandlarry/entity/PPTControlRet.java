package com.obteria.macyandlarry.entity;

import java.util.List;

/** The teaching machine's answer to opening a PPT: code, message, page count and pages. */
public class PPTControlRet {
    private int code;
    private String message;
    private int count;
    private List<String> data;

    public void setCode(int code) { this.code = code; }
    public void setMessage(String message) { this.message = message; }
    public void setCount(int count) { this.count = count; }
    public void setData(List<String> data) { this.data = data; }
}
