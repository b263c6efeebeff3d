package com.obteria.macyandlarry.exception;

/** A response the server marked as not parseable (error code 1011). */
public class ParseException extends BaseException {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
