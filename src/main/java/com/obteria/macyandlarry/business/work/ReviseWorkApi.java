package com.obteria.macyandlarry.business.work;

/**
 * Reports a homework correction (page kind 21) as finished.
 */
public class ReviseWorkApi extends WorkApi {
    @Override
    protected String path() {
        return "/work/revise/finished";
    }
}
