package com.obteria.macyandlarry.api.parser;

import com.google.gson.Gson;
import com.obteria.macyandlarry.entity.SSOAuthInfo;

/** Parses the sign-on ("yjt") info that the login answer carries as JSON text. */
public class YjtResponseParser {

    public SSOAuthInfo parse(String yjtResponse) {
        return new Gson().fromJson(yjtResponse, SSOAuthInfo.class);
    }
}
