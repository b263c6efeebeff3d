// Stand-in for the maker's com.vcom.common.exception.DataParseError: thrown when JSON cannot be parsed.
package com.vcom.common.exception;

public class DataParseError extends Exception {
    public DataParseError(String message) {
        super(message);
    }
}
