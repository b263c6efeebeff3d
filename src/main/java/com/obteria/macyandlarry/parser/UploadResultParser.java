package com.obteria.macyandlarry.parser;

import com.google.gson.Gson;
import com.obteria.macyandlarry.entity.UploadResultEntity;

/** Reads the upload server's answer; null when it is not such an answer. */
public class UploadResultParser {
    public UploadResultEntity parse(String json) {
        try {
            return new Gson().fromJson(json, UploadResultEntity.class);
        } catch (Exception e) {
            return null;
        }
    }
}
