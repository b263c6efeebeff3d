/*
 * Turns a JSON response string into an entity: a top-level "error" object becomes an exception,
 * and otherwise the whole object goes to the supplied EntityParser.
 */
package com.obteria.macyandlarry.util;

import com.obteria.macyandlarry.parser.EntityParser;
import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.exception.BaseException;
import com.obteria.macyandlarry.exception.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Title: ResponseParser.java
 * @Define:  响应解析
 */
public class ResponseParser {
	private final static boolean debugEnabled = false;
	
	public static ApplicationEntity parseResponse(EntityParser<? extends ApplicationEntity> parser, String jsonString) throws BaseException {
		ApplicationEntity entity = null;
		try {
			JSONObject jo = new JSONObject(jsonString);
			// 检查错误
			if (jo.has("error")) {
				CodeMessage error = new CodeMessage();
				JSONObject joError = jo.getJSONObject("error");
				if (joError.has("code")) {
					error.setCode(joError.getString("code"));
				}
				if (joError.has("message")) {
					error.setMessage(joError.getString("message"));
				}
				// Error code "1011" raises ParseException, and any other code raises BaseException
				// with the server message. getString throws when "code" is missing, and the catch
				// below turns that into a BaseException about parsing.
				String errorCode = StringUtil.nullToEmpty(joError.getString("code"));
				if (errorCode.equals("1011")) {
					throw new ParseException(error.getMessage());
				}
				throw new BaseException(error.getMessage());
			}
			entity = parser.parse(jo);
		} catch (JSONException e) {
			throw new BaseException("Error parsing JSON response: " + e.getMessage());
		}
		return entity;
	}

	public static Group<Group<ApplicationEntity>> parseGroups(String jsonString) {
		return null;
	}
}
