package com.obteria.macyandlarry.util;

import com.google.gson.Gson;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.SSOAuthInfo;

/**
 * Keeps the sign-on (SSO) information of the signed-in user, in memory and in the preferences,
 * and clears the app's cached image and sound files.
 */
public class CacheCleaner {
    private static final String KEY_SSO = "sso_auth_info";
    private static SSOAuthInfo ssoAuthInfo;

    /** Caches the sign-on information (null forgets it), in memory and in the preferences. */
    public static synchronized void setSsoAuthInfo(SSOAuthInfo info) {
        ssoAuthInfo = info;
        PrefsUtil.putString(UxinApplication.getContext(), KEY_SSO, info == null ? "" : new Gson().toJson(info));
    }

    /** Loads the saved sign-on information when none is in memory. */
    public static synchronized void initCache() {
        if (ssoAuthInfo == null) {
            String json = PrefsUtil.getString(UxinApplication.getContext(), KEY_SSO, "");
            if (json != null && json.length() > 0) {
                try {
                    ssoAuthInfo = new Gson().fromJson(json, SSOAuthInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static SSOAuthInfo getSsoAuthInfo() {
        initCache();
        return ssoAuthInfo;
    }

    /** What is cached now (null when nothing is). */
    public static SSOAuthInfo getCachedSsoInfo() {
        return getSsoAuthInfo();
    }

    public static String getStudentId() {
        SSOAuthInfo info = getSsoAuthInfo();
        return info == null ? "" : StringUtil.nullToEmpty(info.getStudentId());
    }

    public static String getFamilyCode() {
        SSOAuthInfo info = getSsoAuthInfo();
        return info == null ? "" : StringUtil.nullToEmpty(info.getFamilyCode());
    }

    public static int getFamilyNumCount() {
        SSOAuthInfo info = getSsoAuthInfo();
        return info == null ? 0 : info.getFamilyNumCount();
    }

    public static String getChangeClassTip() {
        SSOAuthInfo info = getSsoAuthInfo();
        return info == null ? "" : StringUtil.nullToEmpty(info.getChangeClassTip());
    }

    /** Deletes the downloaded resources, cached and recorded audio and photos taken for upload. */
    public static void clearCache() {
        FileUtil.clearDirectory(FileUtil.getResourceDir());
        FileUtil.clearDirectory(AppConfig.ROOT_DIR + "/unxin/audio/");
        FileUtil.clearDirectory(AppConfig.ROOT_DIR + AppConfig.CAMERA_PATH);
        FileUtil.clearDirectory(AppConfig.ROOT_DIR + AppConfig.COMPRESS_PATH);
    }
}
