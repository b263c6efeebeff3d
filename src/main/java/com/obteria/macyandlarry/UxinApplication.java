package com.obteria.macyandlarry;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/** The application: keeps the app Context, the last notification time and a small object cache. */
public class UxinApplication extends Application {
    public static long lastNotifyTime;
    private static Context context;
    private final Map<String, Object> objectCache = new HashMap<String, Object>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // umeng's analytics context (its profile sign-in and sign-off need it)
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    public static Context getContext() {
        return context;
    }

    public Map<String, Object> getObjectCache() {
        return objectCache;
    }
}
