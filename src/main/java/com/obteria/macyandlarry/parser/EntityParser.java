/*
 * Contract for turning one org.json object into an entity. Implementations may fail with a
 * JSONException for malformed input or a BaseException for a failed response.
 */
package com.obteria.macyandlarry.parser;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.exception.BaseException;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds one entity from a response object. */
public interface EntityParser<T extends ApplicationEntity> {
    T parse(JSONObject json) throws JSONException, BaseException;
}
