/*
 * Each test starts from BgSetup.clean, which resets the test server and drops the app's
 * singletons, and then writes a signed-in account before launching, so the main screen's
 * background updates run against known data. Those updates finish off the test thread, so every
 * check first polls with AppRunner.waitUntil for a side effect: a preference, a cached sign-on, a
 * dialog, an event or a file. Expected values are read from the same data file the server serves,
 * indexed by position in its "domains" and "users" arrays, so they follow the served records.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obteria.macyandlarry.activity.MainActivity;
import com.obteria.macyandlarry.activity.SignInActivity;
import com.obteria.macyandlarry.activity.base.AppManager;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.business.LocalPageManager;
import com.obteria.macyandlarry.database.JiaoXueYingYongDBO;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.obteria.macyandlarry.webview.WebJsBridge;
import com.vcom.register.manager.DomainManager;
import com.zhijiao.lingwu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What BackgroundUpdater.runAllUpdates, run by the main screen when it opens, fetches from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Parsed server data file, reloaded before each test so a test can compare against the records
     * the server hands out.
     */
    private JsonObject data;

    @Before
    public void setUp() throws Exception {
        // Must run first: it clears the account, the cached sign-on and the singletons that would
        // otherwise carry an earlier test's Context, screens or EventBus subscribers into this
        // one.
        BgSetup.clean();
        data = BgSetup.data();
    }

    /**
     * Signs in, launches from the launcher and asserts that launch lands on MainActivity; tests
     * that need the main screen for views, dialogs or started intents use the returned activity.
     */
    private Activity openMain(String registerName) throws Exception {
        BgSetup.signIn(registerName);
        Activity main = AppRunner.launch();
        assertEquals(MainActivity.class, main.getClass());
        return main;
    }

    @Test
    public void theStoredDomainIsReplacedByTheListsEntryForItsArea() throws Exception {
        BgSetup.signIn("zhangwei");
        Domain listed = DomainManager.getInstance().getDomain(BgSetup.ctx());
        // Overwrites the stored domain with one built from just an area code and the listed
        // api_url, so url_json and download_url stay unset until the update replaces the whole
        // entry.
        DomainManager.getInstance().saveDomain(BgSetup.ctx(),
                new Gson().fromJson("{\"area_code\":\"640181\",\"api_url\":\"" + listed.getApi_url() + "\"}", Domain.class));
        AppRunner.launch();

        // The domain was saved without url_json, so a non-null value can only come from the
        // update.
        AppRunner.waitUntil(() -> DomainManager.getInstance().getDomain(BgSetup.ctx()).getUrl_json() != null);
        Domain fresh = DomainManager.getInstance().getDomain(BgSetup.ctx());
        // The replacement is the first "domains" entry; it also restores the download address,
        // raises the page-reload flag, and WebJsBridge hands the pages the same url_json.
        assertEquals(data.getAsJsonArray("domains").get(0).getAsJsonObject().get("url_json").getAsString(), fresh.getUrl_json());
        assertEquals(listed.getDownload_url(), fresh.getDownload_url());
        assertTrue(PrefsUtil.getBoolean(BgSetup.ctx(), LocalPageManager.PAGE_RELOAD_KEY, false));
        assertEquals(fresh.getUrl_json(), new WebJsBridge(BgSetup.ctx(), null, null).getDomainInfo());
    }

    @Test
    public void theAdsAreStoredForThePagesWithTheirVersion() throws Exception {
        openMain("zhangwei");

        // The -1 default tells "never stored" apart from any stored version.
        AppRunner.waitUntil(() -> PrefsUtil.getLong(BgSetup.ctx(), LocalPageManager.ADS_VERSION_KEY, -1L) != -1L);
        assertEquals(20180412L, PrefsUtil.getLong(BgSetup.ctx(), LocalPageManager.ADS_VERSION_KEY, -1L));
        // Compared as parsed JSON, so field order and spacing in what WebJsBridge returns do not
        // matter.
        assertEquals(data.get("ads"), new Gson().fromJson(
                new WebJsBridge(BgSetup.ctx(), null, null).getAdInfo(), JsonObject.class));
    }

    @Test
    public void theAccountsAppRightsAreFetchedAndChecked() throws Exception {
        Activity main = openMain("liqiang");
        JiaoXueYingYongDBO rights = new JiaoXueYingYongDBO();

        // getClosedTip returns "" for an app this account may open or one absent from the list, so
        // a non-empty tip shows the rights have arrived.
        AppRunner.waitUntil(() -> !rights.getClosedTip(main, "智学助手").isEmpty());
        assertEquals("智学助手仅对教师开放", rights.getClosedTip(main, "智学助手"));
        assertEquals("", rights.getClosedTip(main, "口算王"));
        assertEquals("背单词暂未开通", rights.getClosedTip(main, "背单词"));
        // An app missing from the rights list gives no tip rather than blocking it.
        assertEquals("", rights.getClosedTip(main, "不在列表里的应用"));

        BgSetup.signIn("zhangwei"); // another account, within the first one's 4 hours, gets its own rights
        AppRunner.start(new Intent(main, MainActivity.class));
        // Waits on an app that was open to the first account, so the check only passes once this
        // account's own rights have replaced them.
        AppRunner.waitUntil(() -> !rights.getClosedTip(main, "口算王").isEmpty());
        assertEquals("口算王仅对学生和家长开放", rights.getClosedTip(main, "口算王"));
        assertEquals("", rights.getClosedTip(main, "智学助手"));

        AppManager.getInstance().exitApp(main); // and the first one, back within its 4 hours, keeps its own
        BgSetup.signIn("liqiang");
        AppRunner.start(new Intent(main, MainActivity.class));
        // No wait here: the first account's tip must already be available when the main screen
        // starts again.
        assertEquals("智学助手仅对教师开放", rights.getClosedTip(main, "智学助手"));
    }

    @Test
    public void aValidSignOnIsCachedWithoutAnyAlert() throws Exception {
        openMain("liqiang");

        AppRunner.waitUntil(() -> CacheCleaner.getSsoAuthInfo() != null);
        assertEquals("sch01", CacheCleaner.getSsoAuthInfo().getSchoolId());
        assertFalse(CacheCleaner.getSsoAuthInfo().getUt().isEmpty());
        // A valid sign-on must leave no dialog at all, not even a dismissed one.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void phoneArrearsShowADialogWhosePayButtonOpensThePayPage() throws Exception {
        Activity main = openMain("wangxiaohong");

        AppRunner.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您的学生卡话费余额不足5元，请及时充值", shadowOf(alert).getMessage().toString());
        assertEquals(main.getString(R.string.alert_dialog_title), shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click handler queued on the main looper so the payment screen's start is
        // recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(UXinPublicWebActivity.class.getName(), pay.getComponent().getClassName());
        // The pay address comes from the fifth user's "sso" record in the data file.
        assertEquals(data.getAsJsonArray("users").get(4).getAsJsonObject().getAsJsonObject("sso").get("phonePayUrl")
                .getAsString(), pay.getStringExtra("url"));
        assertTrue(PrefsUtil.getLong(main, "phone_arrearage_key", 0L) > 0L);

        // After the alert's time was stored above, opening the main screen again must not add to
        // the count of shown dialogs.
        int shown = ShadowDialog.getShownDialogs().size();
        AppRunner.start(new Intent(main, MainActivity.class));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** Receives the sign-on info that BackgroundUpdater posts when the school or class is missing. */
    public static class ClassMissing {
        /**
         * Written by the posting thread while the test thread polls, hence volatile.
         */
        volatile SSOAuthInfo info;

        /**
         * EventBus 2 finds handlers by the method name onEvent and the parameter type, so only
         * SSOAuthInfo posts reach it.
         */
        public void onEvent(SSOAuthInfo event) {
            info = event;
        }
    }

    @Test
    public void aSignOnWithoutAClassIsPostedForTheClassChoice() throws Exception {
        ClassMissing seen = new ClassMissing();
        EventBus.getDefault().register(seen);
        try {
            openMain("lixiaohua");
            AppRunner.waitUntil(() -> seen.info != null);
        } finally {
            // Unregistered even when the wait times out, so the default bus does not keep this
            // receiver.
            EventBus.getDefault().unregister(seen);
        }
        assertEquals("stu1002", seen.info.getStudentId());
        assertTrue(seen.info.schoolClasses.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerWebPackageIsDownloadedUnzippedAndShownByTheTab() throws Exception {
        Activity main = openMain("zhangwei");

        AppRunner.waitUntil(() -> PrefsUtil.getLong(main, LocalPageManager.ZIP_VERSION_KEY, 0L) == 2018050101L);
        // Unpacked pages live under a directory named after the version, joined to the page path.
        File html = new File(LocalPageManager.LOCAL_PAGE_DIR + "2018050101" + LocalPageManager.HTML_PATH);
        assertTrue(new String(Files.readAllBytes(html.toPath()), "UTF-8").contains("版本 2018050101"));
        assertEquals(1L, PrefsUtil.getLong(main, LocalPageManager.ZIP_FILE_NUM_KEY, 0L));

        main.findViewById(R.id.main_tab_edu_app).performClick();
        AppRunner.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Clicking the app tab starts a screen whose "url" extra is the file address of the
        // unpacked page.
        assertEquals("file://" + html.getPath(), shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void aRefusedSignOnSignsTheUserOutToTheSignInScreen() throws Exception {
        Activity screen = SettingsRun.signIn("zhaoxiaogang"); // the main screen's sign-on check may already have run

        // A refused sign-on removes the stored user; the wait ends once it is gone.
        AppRunner.waitUntil(() -> AccountHelper.getUser(BgSetup.ctx()) == null);
        assertNull(CacheCleaner.getSsoAuthInfo());
        Activity signIn = AppRunner.follow(screen);
        assertEquals(SignInActivity.class, signIn.getClass());
        assertEquals("登录信息已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // The sign-in screen fills the name field with the account that was signed out.
        assertEquals("zhaoxiaogang", ((EditText) signIn.findViewById(R.id.uname)).getText().toString());
    }
}
