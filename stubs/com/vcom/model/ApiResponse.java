// Stand-in for the maker's com.vcom.model.ApiResponse: the outcome of a call (success flag, message, data).
package com.vcom.model;

import org.json.JSONArray;

public class ApiResponse {
    private boolean success;
    private String message;
    private JSONArray data;

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public void setMessage(String message) { this.message = message; }

    public JSONArray getData() { return data; }

    public void setData(JSONArray data) { this.data = data; }
}
