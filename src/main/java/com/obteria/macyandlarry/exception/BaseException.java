package com.obteria.macyandlarry.exception;

/** A failed response: the server's error or an unreadable answer. */
public class BaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public BaseException(String message) {
        super(message);
    }
}
