package com.obteria.macyandlarry.entity;

/** An error of a response: its code and message. */
public class CodeMessage implements ApplicationEntity {
    private String code;
    private String message;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
