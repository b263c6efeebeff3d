package com.obteria.macyandlarry.business.work;

/**
 * Reports an online homework (page kind 18) as finished.
 */
public class OnlineWorkApi extends WorkApi {
    @Override
    protected String path() {
        return "/work/online/finished";
    }
}
