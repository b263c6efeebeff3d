/*
 * Two calls on a student card's family numbers that follow one pattern: the parameters go into a
 * map, an anonymous ApiRequest overrides parse to map the body with Gson into FamilyCodeAllResult,
 * and send dispatches it. The read is a GET on /family/codes. The save is a POST on /family/save
 * and sends the whole slot list as one JSON string field. Both answer with the same result type,
 * so a caller can refresh its list from either one.
 */
package com.obteria.macyandlarry.request.family;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.obteria.macyandlarry.api.ApiRequest;
import com.obteria.macyandlarry.entity.FamilyCodeAllResult;
import com.obteria.macyandlarry.entity.FamilyNumAllEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The family numbers of a student card. */
public class FamilyRequester {

    /**
     * GET {api_url}/family/codes?family_code=
     * → {"success": true, "message": "", "data": [{"id", "order", "name", "parent_mobile", "remark"}, ...]}
     */
    public static void requestFamilyCodes(Context context, String familyCode,
                                          Response.Listener<FamilyCodeAllResult> listener,
                                          Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("family_code", familyCode);
        new ApiRequest<FamilyCodeAllResult>(Request.Method.GET, ApiRequest.apiUrl(context, "/family/codes"), params,
                null, listener, errorListener) {
            @Override
            protected FamilyCodeAllResult parse(String body) {
                // Gson leaves any field missing from the body at its default rather than failing.
                return GSON.fromJson(body, FamilyCodeAllResult.class);
            }
        }.send(context);
    }

    /**
     * POST {api_url}/family/save (family_code, parents = JSON array of the slots [{"id", "order", "name",
     * "parent_mobile", "remark"}, ...]; slot i is order i + 1) → {"success": true, "message": "", "data": [...]}
     */
    public static void saveFamilyCodes(Context context, String familyCode, List<FamilyNumAllEntity> parents,
                                       Response.Listener<FamilyCodeAllResult> listener,
                                       Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("family_code", familyCode);
        // The list travels as one JSON-text form field, not as repeated fields. Gson writes each
        // entity's fields under their own names, so renaming a field of FamilyNumAllEntity changes
        // what the server receives.
        params.put("parents", ApiRequest.GSON.toJson(parents));
        new ApiRequest<FamilyCodeAllResult>(Request.Method.POST, ApiRequest.apiUrl(context, "/family/save"), params,
                null, listener, errorListener) {
            @Override
            protected FamilyCodeAllResult parse(String body) {
                // Uses the same mapping as the read, because the save answers with the list in the
                // same shape.
                return GSON.fromJson(body, FamilyCodeAllResult.class);
            }
        }.send(context);
    }
}
