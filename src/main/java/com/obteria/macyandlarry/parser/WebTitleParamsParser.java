package com.obteria.macyandlarry.parser;

import com.google.gson.Gson;
import com.obteria.macyandlarry.entity.WebTitleParamsEntity;

/** Reads the title-bar settings a page passes as JSON; null when unreadable. */
public class WebTitleParamsParser {
    public WebTitleParamsEntity parse(String json) {
        try {
            return new Gson().fromJson(json, WebTitleParamsEntity.class);
        } catch (Exception e) {
            return null;
        }
    }
}
