/*
 * runAllUpdates runs five refresh steps in a fixed order: the domain list, ads, authority data,
 * SSO auth info and the teaching-app web package. Every step except the SSO one compares a
 * timestamp in preferences with its interval, fires an asynchronous request, and writes the new
 * timestamp right after sending it, so a failed request still waits out the whole interval.
 * Results arrive in listeners, which write preferences, set the "page_should_reload" flag, post on
 * the default event bus or start a package download. The static methods read appContext, which
 * only the constructor assigns, so getInstance must have run before them.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.base.AppManager;
import com.obteria.macyandlarry.api.ad.AdFetcher;
import com.obteria.macyandlarry.api.login.DomainFetcher;
import com.obteria.macyandlarry.api.zip.ZipVersionFetcher;
import com.obteria.macyandlarry.api.auth.SsoAuthInfoRequester;
import com.obteria.macyandlarry.api.VolleyErrorParser;
import com.obteria.macyandlarry.business.event.AlertEvent;
import com.obteria.macyandlarry.database.JiaoXueYingYongDBO;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.entity.ZipVersion;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.AppVersionUtil;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.DevLogWriter;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.vcom.model.ApiResponse;
import com.vcom.common.async.FixedAsyncTask;
import com.vcom.common.utils.LogUtil;
import com.vcom.common.utils.StringUtil;
import com.vcom.register.manager.DomainManager;
import com.zhijiao.lingwu.R;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs periodic background updates; each one is throttled by the time of its last run stored in preferences.
 */
public class BackgroundUpdater {
    /**
     * Intervals are derived from one day of 86,400,000 ms: fourHoursMillis is 86,400,000 / 6 =
     * 14,400,000 and tenMinutesMillis is 86,400,000 / 144 = 600,000.
     */
    public static final long oneDayMillis = 86400000;
    public static final long fourHoursMillis = oneDayMillis / 6;
    public static final long dayIntervalMillis = oneDayMillis;
    public static final long tenMinutesMillis = oneDayMillis / 144;
    public static final long phoneArrearageIntervalMillis = oneDayMillis;

    public static final String domainUpdateKey = "domain_update_key";
    public static final String adUpdateKey = "ad_update_key";
    /**
     * The user's register name is appended to this key, so each account keeps its own authority
     * timestamp.
     */
    public static final String authorityUpdateKey = "authority_update_key";
    public static final String teachingAppZipUpdateKey = "teaching_app_zip_update_key";
    public static final String phoneArrearageKey = "phone_arrearage_key";

    /**
     * Kept static so that the static update methods and AuthorityUpdateTask can reach it; it is
     * assigned from the application context in the constructor.
     */
    private static Context appContext;
    private static BackgroundUpdater instance;

    private BackgroundUpdater() {
        appContext = UxinApplication.getContext();
    }

    /**
     * Lazily creates the single instance on the first call, which also sets appContext.
     */
    public static BackgroundUpdater getInstance() {
        if (instance == null) {
            instance = new BackgroundUpdater();
        }
        return instance;
    }

    public void runAllUpdates() {
        updateDomains();
        updateAds();
        updateAuthority();
        refreshSsoAuthInfo();
        updateTeachingAppZip();
    }

    private static void updateDomains() {
        long lastUpdateTime = PrefsUtil.getLong(appContext, domainUpdateKey, 0L);
        long currentTime = System.currentTimeMillis();
        // A stored time of 0 means the step has never run; otherwise the difference must strictly
        // exceed the interval, so a check exactly 24 hours later is skipped.
        if (lastUpdateTime == 0 || currentTime - lastUpdateTime > dayIntervalMillis) {
            DomainFetcher.fetchDomains(appContext, new Response.Listener<List<Domain>>() {
                @Override
                public void onResponse(List<Domain> response) {
                    // Only an already chosen domain is refreshed; if none is stored, the fetched
                    // list is ignored.
                    Domain currentDomain = DomainManager.getInstance().getDomain(appContext);
                    if (currentDomain != null) {
                        // Replace the stored domain with the fresh entry for the same area
                        for (Domain domain : response) {
                            // The first entry with the same non-null area code replaces the saved
                            // domain and flags pages for reload.
                            if (currentDomain.getAreaCode() != null && currentDomain.getAreaCode().equals(domain.getAreaCode())) {
                                DomainManager.getInstance().saveDomain(appContext, domain);
                                PrefsUtil.putBoolean(appContext, "page_should_reload", true);
                                break;
                            }
                        }
                    }
                }
            }, null);
            // Written as soon as the request is sent, not on success; no error listener is given.
            PrefsUtil.putLong(appContext, domainUpdateKey, System.currentTimeMillis());
        }
    }

    private static void updateAds() {
        long lastUpdateTime = PrefsUtil.getLong(appContext, adUpdateKey, 0L);
        long currentTime = System.currentTimeMillis();
        if (lastUpdateTime == 0 || currentTime - lastUpdateTime > dayIntervalMillis) {
            AdFetcher.fetchAds(appContext, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!StringUtil.isEmpty(response)) {
                        // The remote version stays 0 when the JSON has no "ads" entry, the list is
                        // empty or parsing throws.
                        long remoteAdsVersion = 0;
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.has("ads")) {
                                JSONObject adsJson = json.getJSONObject("ads");
                                JSONArray arrayJson = adsJson.getJSONArray("infosList");
                                if (arrayJson != null && arrayJson.length() > 0) {
                                    JSONObject objectJson = arrayJson.getJSONObject(0);
                                    // The version comes from the "keywords" field of the first
                                    // list entry.
                                    remoteAdsVersion = objectJson.getLong("keywords");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // With the -1 default, the first response is always stored, since even a
                        // remote version of 0 passes 0 > -1; later responses are stored only when
                        // their version is larger.
                        long localAdsVersion = PrefsUtil.getLong(appContext, "ads_version_key", -1L);
                        if (remoteAdsVersion > localAdsVersion) {
                            PrefsUtil.putString(appContext, "ads_content_key", response);
                            PrefsUtil.putLong(appContext, "ads_version_key", remoteAdsVersion);
                            PrefsUtil.putBoolean(appContext, "page_should_reload", true);
                        }
                    }
                }
            }, null);
            PrefsUtil.putLong(appContext, adUpdateKey, System.currentTimeMillis());
        }
    }

    private static void updateAuthority() {
        User user = AccountHelper.getUser(appContext);
        if (user != null) {
            long lastUpdateTime = PrefsUtil.getLong(appContext, authorityUpdateKey + user.getRegisterName(), 0L);
            long currentTime = System.currentTimeMillis();
            // Runs per user at most every four hours (14,400,000 ms), and is skipped entirely when
            // nobody is logged in.
            if (lastUpdateTime == 0 || currentTime - lastUpdateTime > fourHoursMillis) {
                new AuthorityUpdateTask().execute();
                PrefsUtil.putLong(appContext, authorityUpdateKey + user.getRegisterName(), System.currentTimeMillis());
            }
        }
    }

    private void refreshSsoAuthInfo() {
        SSOAuthInfo ssoAuthInfo = CacheCleaner.getSsoAuthInfo();
        // A request is made only when there is no cached info or its ut is empty; otherwise the
        // cached copy is checked directly.
        if (ssoAuthInfo == null || TextUtils.isEmpty(ssoAuthInfo.getUt())) {
            SsoAuthInfoRequester.requestSsoAuthInfo(new Response.Listener<SSOAuthInfo>() {
                @Override
                public void onResponse(SSOAuthInfo response) {
                    // A usable response is cached first. Incomplete school data (no area info,
                    // school id or classes) is posted on the event bus, and complete data goes on
                    // to the balance check. An unusable response sends the force-exit broadcast.
                    if (!isSsoAuthInfoUnusable(response)) {
                        CacheCleaner.setSsoAuthInfo(response);
                        if (response.getAreaInfo() == null || StringUtil.isEmpty(response.getSchoolId())
                                || response.schoolClasses == null || response.schoolClasses.size() == 0) {
                            EventBus.getDefault().post(response);
                        } else if (checkPhoneArrearage(response)) {
                            return;
                        }
                    } else {
                        AppManager.getInstance().sendForceExitBroadcast(appContext);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only logged.
                    LogUtil.e(new VolleyErrorParser().parse(appContext, error));
                }
            });
        } else if (ssoAuthInfo.getAreaInfo() == null || StringUtil.isEmpty(ssoAuthInfo.getSchoolId())
                || ssoAuthInfo.schoolClasses == null || ssoAuthInfo.schoolClasses.size() == 0) {
            // The cached copy follows the same rule as a fresh response, but it skips the authFlg
            // check made by isSsoAuthInfoUnusable.
            EventBus.getDefault().post(ssoAuthInfo);
        } else if (checkPhoneArrearage(ssoAuthInfo)) {
            return;
        }
    }

    private static void updateTeachingAppZip() {
        long lastUpdateTime = PrefsUtil.getLong(appContext, teachingAppZipUpdateKey, 0L);
        long currentTime = System.currentTimeMillis();
        // Checked at most every ten minutes (600,000 ms).
        if (lastUpdateTime == 0 || currentTime - lastUpdateTime > tenMinutesMillis) {
            Response.Listener<List<ZipVersion>> zipVersionListener = new Response.Listener<List<ZipVersion>>() {
                @Override
                public void onResponse(List<ZipVersion> response) {
                    if (response.size() > 0) {
                        String currentUxinVersion = AppVersionUtil.getVersionName(appContext);
                        // Without a version name no package can be matched, so nothing is
                        // downloaded.
                        if (currentUxinVersion == null) {
                            return;
                        }

                        long localExtendWebVersion = PrefsUtil.getLong(appContext, "zip_version_key", 0L);
                        long remoteExtendWebVersion = 0;
                        try {
                            // Highest web package version published for this app version
                            for (ZipVersion zipVersion : response) {
                                // Versions are matched case-insensitively against the app's
                                // version name, and the largest matching extend version wins. For
                                // app "2.1.0" with entries 3 and 4 for "2.1.0" and 9 for "2.2.0",
                                // the result is 4.
                                if (currentUxinVersion.toLowerCase().equals(zipVersion.getUxin_version().toLowerCase())) {
                                    long extendVersion = Long.valueOf(zipVersion.getExtend_web_version());
                                    if (extendVersion > remoteExtendWebVersion) {
                                        remoteExtendWebVersion = extendVersion;
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // Any exception, such as a non-numeric version or a null uxin_version,
                            // cancels the check by resetting the version to 0.
                            remoteExtendWebVersion = 0;
                        }
                        // Downloads whenever the remote version differs from the stored one, not
                        // only when it is newer: with local 5 and remote 4, version 4 is still
                        // downloaded. A value of 0 means nothing matched.
                        if (remoteExtendWebVersion != 0 && localExtendWebVersion != remoteExtendWebVersion) {
                            LocalPageManager.getInstance().downloadZip(remoteExtendWebVersion);
                        }
                    }
                }
            };
            ZipVersionFetcher.fetchZipVersions(appContext, zipVersionListener, null);
            PrefsUtil.putLong(appContext, teachingAppZipUpdateKey, System.currentTimeMillis());
        }
    }

    /**
     * Returns true when the auth info is unusable.
     */
    private boolean isSsoAuthInfoUnusable(SSOAuthInfo ssoAuthInfo) {
        // Checks run in order and log only the first problem found: missing info, then an authFlg
        // other than exactly "0", then an empty ut.
        if (ssoAuthInfo == null) {
            DevLogWriter.writeDevLog("ssoAuthInfo error: data is null");
        } else if (!"0".equals(ssoAuthInfo.getAuthFlg())) {
            DevLogWriter.writeDevLog("ssoAuthInfo error: authFlg isn't 0");
        } else if (TextUtils.isEmpty(ssoAuthInfo.getUt())) {
            DevLogWriter.writeDevLog("ssoAuthInfo error: ut is null");
        } else {
            return false;
        }
        return true;
    }

    private boolean checkPhoneArrearage(SSOAuthInfo ssoAuthInfo) {
        // Posts the balance alert at most once a day, and only when both the tip and the pay URL
        // are non-empty. The timestamp is updated only when an alert is posted, and a true result
        // tells the caller that one was posted.
        long lastTime = PrefsUtil.getLong(appContext, phoneArrearageKey, 0L);
        long currentTime = System.currentTimeMillis();
        if ((lastTime == 0 || currentTime - lastTime > phoneArrearageIntervalMillis)
                && !StringUtil.isEmpty(ssoAuthInfo.getPhoneLeftMoneyTip()) && !StringUtil.isEmpty(ssoAuthInfo.getPhonePayUrl())) {
            AlertEvent alertEvent = new AlertEvent();
            alertEvent.title = appContext.getString(R.string.alert_dialog_title);
            alertEvent.message = ssoAuthInfo.getPhoneLeftMoneyTip();
            alertEvent.url = ssoAuthInfo.getPhonePayUrl();
            EventBus.getDefault().post(alertEvent);
            PrefsUtil.putLong(appContext, phoneArrearageKey, System.currentTimeMillis());
            return true;
        }
        return false;
    }

    /**
     * Obtains the authority array through JiaoXueYingYongDBO.loadAuthority in the background, then
     * saves it back through the same database object; execute is called with no parameters.
     */
    static class AuthorityUpdateTask extends FixedAsyncTask<String, Void, ApiResponse> {

        JiaoXueYingYongDBO database;

        @Override
        protected ApiResponse doInBackground(String... params) {
            return fetchAuthority(params);
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            saveAuthority(apiResponse);
        }

        public AuthorityUpdateTask() {
            database = new JiaoXueYingYongDBO();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Success is set only when loading returns without throwing; any exception is printed and
         * leaves the result without success.
         */
        protected ApiResponse fetchAuthority(String... params) {
            ApiResponse result = new ApiResponse();
            try {
                JSONArray authorityJsonArray = database.loadAuthority(appContext);
                result.setData(authorityJsonArray);
                result.setSuccess(true);
            } catch (VolleyError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void saveAuthority(ApiResponse response) {
            try {
                // Only a successful, non-empty array is saved; any exception here, including one
                // caused by a null array, is printed and dropped.
                if (response.isSuccess()) {
                    JSONArray authorityJson = response.getData();
                    if (authorityJson.length() > 0) {
                        database.saveAuthority(appContext, authorityJson);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
