package com.obteria.macyandlarry.business.work;

/**
 * Reports a homework (page kind 16) as finished.
 */
public class FinishWorkApi extends WorkApi {
    @Override
    protected String path() {
        return "/work/finish/finished";
    }
}
