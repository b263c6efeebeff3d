/*
 * Opens a platform service page for a given code once sign-on info is available. start shows a
 * loading indicator when the context is a BaseActivity, asks SsoManager for cached or fresh
 * SSOAuthInfo, and builds the page address with ServiceUrlBuilder. It then posts one OpenPageEvent
 * on the default EventBus, for success or for failure. Subscribers check success and then read
 * either data or message.
 */
package com.obteria.macyandlarry.business.account;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.VolleyErrorParser;
import com.obteria.macyandlarry.business.event.OpenPageEvent;
import com.obteria.macyandlarry.business.sso.ServiceUrlBuilder;
import com.obteria.macyandlarry.business.sso.SsoManager;
import com.obteria.macyandlarry.entity.SSOAuthInfo;

import de.greenrobot.event.EventBus;

/**
 * Opens an account service page (4113: change password): signs on first, then posts an
 * OpenPageEvent with the page's extras, or with the reason it failed.
 */
public class ChangePasswordTask {
    private Context context;
    private int serviceCode;

    public ChangePasswordTask(Context context, int serviceCode) {
        this.context = context;
        this.serviceCode = serviceCode;
    }

    public void start() {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).showLoading("正在加载...");
        }
        new SsoManager(context).load(new Response.Listener<SSOAuthInfo>() {
            @Override
            public void onResponse(SSOAuthInfo info) {
                OpenPageEvent event = new OpenPageEvent();
                // The URL is built only after sign-on, because ServiceUrlBuilder reads the ut from
                // the cache that SsoManager fills.
                String url = new ServiceUrlBuilder().getServiceUrl(context, serviceCode);
                // Any of three gaps fails the page: no info, an empty ut, or an empty URL, which
                // ServiceUrlBuilder returns when no domain or sso_url is stored.
                if (info == null || TextUtils.isEmpty(info.getUt()) || TextUtils.isEmpty(url)) {
                    event.message = "页面打开失败，请稍后重试";
                } else {
                    event.success = true;
                    event.data = new Bundle();
                    event.data.putString("url", url);
                    // mType carries the service code, for example 4113 for change password, next
                    // to the url.
                    event.data.putInt("mType", serviceCode);
                }
                EventBus.getDefault().post(event);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A request error posts an event with success false, data null, and the text from
                // VolleyErrorParser as the message.
                OpenPageEvent event = new OpenPageEvent();
                event.message = new VolleyErrorParser().parse(context, error);
                EventBus.getDefault().post(event);
            }
        });
    }
}
