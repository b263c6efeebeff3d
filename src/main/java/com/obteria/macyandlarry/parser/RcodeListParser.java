package com.obteria.macyandlarry.parser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obteria.macyandlarry.entity.RcodeReqEntity;

/** Reads the resource a page asks for: an object {rsType, rcode}, or the first of a list of them; null when unreadable. */
public class RcodeListParser {
    public RcodeReqEntity parse(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonArray()) {
                if (element.getAsJsonArray().size() == 0) {
                    return null;
                }
                element = element.getAsJsonArray().get(0);
            }
            RcodeReqEntity entity = new Gson().fromJson(element, RcodeReqEntity.class);
            return entity != null && entity.rcode != null ? entity : null;
        } catch (Exception e) {
            return null;
        }
    }
}
