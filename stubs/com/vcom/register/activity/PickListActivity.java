// Part of the stand-ins for the register module's selector screens (SelectCityActivity, SelectClassActivity):
// a list loaded from the sign-on server; a tap saves the choice there and returns "selected" = true.
package com.vcom.register.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.obteria.macyandlarry.api.ApiRequest;
import com.obteria.macyandlarry.api.VolleyErrorParser;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class PickListActivity extends Activity {

    /**
     * Shows the title and the list of GET {sso_url}{listPath}?{param}={value} (a JSON array of objects);
     * a tap posts {sso_url}{savePath} with user_id and {saveParam} = the item's idKey.
     */
    protected void showPicker(String title, String listPath, String param, String value, final String idKey,
                              final String nameKey, final String savePath, final String saveParam) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(20);
        ListView listView = new ListView(this);
        layout.addView(titleView);
        layout.addView(listView);
        setContentView(layout);

        final List<String> ids = new ArrayList<String>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        Domain domain = ApiRequest.domain(this);
        final String ssoUrl = domain != null ? domain.getSso_url() : null;
        Map<String, String> params = new HashMap<String, String>();
        params.put(param, value);
        new ApiRequest<JsonArray>(Request.Method.GET, ssoUrl + listPath, params, null, new Response.Listener<JsonArray>() {
            @Override
            public void onResponse(JsonArray items) {
                for (JsonElement item : items) {
                    ids.add(item.getAsJsonObject().get(idKey).getAsString());
                    adapter.add(item.getAsJsonObject().get(nameKey).getAsString());
                }
            }
        }, errorToast()) {
            @Override
            protected JsonArray parse(String body) {
                return GSON.fromJson(body, JsonArray.class);
            }
        }.send(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = AccountHelper.getCurrentUser(PickListActivity.this);
                Map<String, String> save = new HashMap<String, String>();
                save.put("user_id", user != null ? user.getUserId() : "");
                save.put(saveParam, ids.get(position));
                new ApiRequest<String>(Request.Method.POST, ssoUrl + savePath, save, null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setResult(RESULT_OK, new Intent().putExtra("selected", true));
                        finish();
                    }
                }, errorToast()).send(PickListActivity.this);
            }
        });
    }

    private Response.ErrorListener errorToast() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(PickListActivity.this, new VolleyErrorParser().parse(PickListActivity.this, error),
                        Toast.LENGTH_SHORT).show();
            }
        };
    }
}
