/*
 * Robolectric tests of the sign-in screen, run against StandInServer. They cover the domain list
 * loaded at launch and written into AppConfig, prefs and DomainCache, teacher and parent sign-in,
 * and refused input. They also cover auto-login extras, prefilled names, the forgot-password and
 * register links, and a failed contacts update. The @Before resets the server and every static
 * that a fresh process would start without. The static helpers typeIn, next and signIn build on
 * one another, so other test classes can sign in the same way. Screens are passed on with
 * AppRunner because Robolectric only records started intents.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obteria.macyandlarry.activity.MainActivity;
import com.obteria.macyandlarry.activity.NavigateActivity;
import com.obteria.macyandlarry.activity.SignInActivity;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.AppManager;
import com.obteria.macyandlarry.database.DatabaseManager;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.AppConfig;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.umeng.analytics.MobclickAgent;
import com.vcom.register.activity.ChoseAreaActivity;
import com.vcom.register.store.DomainCache;
import com.zhijiao.lingwu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kankan.wheel.widget.WheelView;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in run from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    Application app;
    String server; // the stand-in's address, as the domain list's address names it
    String api;

    @Before
    public void clean() {
        StandInServer.start();
        StandInServer.reset();
        app = RuntimeEnvironment.getApplication();
        // The domain list resource URL ends in "/domains". Stripping that gives the server root,
        // from which every expected host in these tests (/api, /lp, /download, /tms) is built.
        server = app.getString(R.string.domain_list_url).replace("/domains", "");
        api = server + "/api";
        // a fresh process: no domain list in memory, no user, no contacts, no screens
        SignInActivity.domainList = null;
        AppConfig.serverHost = null;
        AppManager.getInstance().clearDatabase(app);
        AppManager.getInstance().logoutAccount(app);
        MobclickAgent.onProfileSignOff(); // umeng keeps the signed-in name in a static
    }

    /** The sign-in screen reached from the launcher once the domain list is in, with the fields typed in. */
    static Activity typeIn(String account, String password) throws Exception {
        Activity screen = AppRunner.launch();
        assertEquals(SignInActivity.class, screen.getClass());
        // Waiting here means every caller types into a screen whose list has already set
        // AppConfig.serverHost and the other hosts, as domainListIsLoadedAtStartAndApplied checks.
        AppRunner.waitUntil(() -> SignInActivity.domainList != null);
        ((EditText) screen.findViewById(R.id.uname)).setText(account);
        ((EditText) screen.findViewById(R.id.pword)).setText(password);
        return screen;
    }

    /** Waits until the screen hands on to the next one, and returns that one. */
    static Activity next(Activity screen) throws Exception {
        // A sign-in that succeeds finishes the screen once the server has answered, so waiting on
        // isFinishing covers answers that arrive on background threads.
        AppRunner.waitUntil(screen::isFinishing);
        return AppRunner.follow(screen);
    }

    static Activity signIn(String account, String password) throws Exception {
        Activity screen = typeIn(account, password);
        screen.findViewById(R.id.submit).performClick();
        // For a teacher still on the first-use guide this returns NavigateActivity. Once the
        // teacher guide flag is false it returns MainActivity.
        return next(screen);
    }

    @Test
    public void domainListIsLoadedAtStartAndApplied() throws Exception {
        AppRunner.launch();
        AppRunner.waitUntil(() -> SignInActivity.domainList != null);

        assertEquals(api, AppConfig.serverHost);
        assertEquals(server + "/lp", AppConfig.backupServerHost);
        assertEquals(server + "/download", AppConfig.downloadUrl);
        assertEquals(server + "/tms", DomainCache.getInstance().get(app).getTms_url());
        assertEquals("灵武市", PrefsUtil.getString(app, "area_name"));
        assertEquals(api, PrefsUtil.getString(app, "host_api"));
        // The stored update stamp is positive once the list has been saved; 0L is only the default
        // used when it was never written.
        assertTrue(PrefsUtil.getLong(app, "domain_update_key", 0L) > 0);
    }

    @Test
    public void teacherSignsInUpdatesContactsAndSeesTheGuideFirst() throws Exception {
        Activity screen = signIn("zhangwei", "teacher123");

        assertEquals(NavigateActivity.class, screen.getClass());
        assertEquals("3", screen.getIntent().getStringExtra("type"));
        User user = AccountHelper.getUser(app);
        assertEquals("t001", user.getUserId());
        assertEquals("teacher123", user.getPassword());
        assertEquals(api, user.getDomain().getApi_url());
        // After a contacts update that succeeds the flag is "false".
        // failedContactsUpdateIsToldAndTheAppIsEnteredAnyway expects "true" when the update fails.
        assertEquals("false", user.getFlag_of_updating());
        assertEquals("zhangwei", PrefsUtil.getString(app, "login_name"));
        assertEquals("灵武市第一小学", CacheCleaner.getSsoAuthInfo().getSchoolName());
        assertTrue(DatabaseManager.getInstance(app).exists("select * from t_groupFriend limit 1"));
        // The analytics agent writes the name off the main thread, hence a wait rather than an
        // assert.
        AppRunner.waitUntil(() -> "zhangwei".equals(app.getSharedPreferences(
                "mobclick_agent_user_" + app.getPackageName(), 0).getString("au_u", null)));

        screen.findViewById(R.id.btn_enter).performClick();
        assertEquals(MainActivity.class, AppRunner.follow(screen).getClass());
    }

    @Test
    public void emptyFieldsUnknownAccountAndWrongPasswordAreToasted() throws Exception {
        // An empty password is refused on the screen itself, before any request, so its toast is
        // checked at once. The next two cases need the server's answer and so wait for their
        // toasts.
        Activity screen = typeIn("zhangwei", "");
        screen.findViewById(R.id.submit).performClick();
        assertEquals("帐号或密码不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.uname)).setText("nobody");
        ((EditText) screen.findViewById(R.id.pword)).setText("x");
        screen.findViewById(R.id.submit).performClick();
        AppRunner.waitUntil(() -> "当前用户不存在!".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) screen.findViewById(R.id.uname)).setText("zhangwei");
        screen.findViewById(R.id.submit).performClick();
        AppRunner.waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // None of the three refusals finishes the sign-in screen.
        assertFalse(screen.isFinishing());
        // nobody is signed in with the refused password (an earlier test's contacts answer may still land)
        assertTrue(AccountHelper.getUser(app) == null || !"x".equals(AccountHelper.getUser(app).getPassword()));
    }

    @Test
    public void parentPicksAChildOnTheWheelAndSignsInAsIt() throws Exception {
        Activity screen = typeIn("liqiang", "parent123");
        screen.findViewById(R.id.submit).performClick();
        // For a parent account the server's answer opens a popup with a wheel listing the account
        // and its children instead of signing in at once.
        AppRunner.waitUntil(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        WheelView wheel = (WheelView) popup.getContentView().findViewById(R.id.wheel);
        assertEquals("[李强, 李小明, 李小华]", java.util.Arrays.toString(wheel.getDisplayedValues()));

        // Item 1 is the second listed name, so after confirming, the signed-in user is that
        // child's account, not the parent's.
        wheel.setCurrentItem(1);
        popup.getContentView().findViewById(R.id.btn_confirm).performClick();
        Activity entered = next(screen);

        assertFalse(popup.isShowing());
        assertEquals("lixiaoming", AccountHelper.getUser(app).getRegisterName());
        assertEquals("20180302", PrefsUtil.getString(app, "s001student_account"));
        // The other related accounts stay stored in relation_account_info, so the third entry is
        // still listed there.
        assertTrue(PrefsUtil.getString(app, "relation_account_info").contains("lixiaohua"));
        assertEquals(NavigateActivity.class, entered.getClass());
    }

    @Test
    public void autoLoginExtrasSignInWithoutTyping() throws Exception {
        AppRunner.launch();
        AppRunner.waitUntil(() -> SignInActivity.domainList != null);
        // With the guide flag off, the auto-login below ends on MainActivity rather than on
        // NavigateActivity.
        PrefsUtil.putBoolean(app, "is_frist_teacher_use", false);

        // The extra autologin "1" together with a name and password makes the screen submit by
        // itself. next() then waits for it to finish and follows it.
        Intent intent = new Intent(app, SignInActivity.class).putExtra("autologin", "1")
                .putExtra("user_name", "zhangwei").putExtra("user_password", "teacher123");
        Activity screen = next(AppRunner.start(intent));

        assertEquals(MainActivity.class, screen.getClass());
        assertEquals("zhangwei", AccountHelper.getUser(app).getRegisterName());
    }

    @Test
    public void lastAccountIsPrefilledAndAPassedErrorIsShown() throws Exception {
        // login_name is the pref a successful sign-in writes, as the teacher test checks, so
        // seeding it mimics an earlier session.
        PrefsUtil.putString(app, "login_name", "liqiang");
        Activity screen = AppRunner.launch();
        assertEquals("liqiang", ((EditText) screen.findViewById(R.id.uname)).getText().toString());

        // An explicit user_name extra overrides the stored name, and error_msg is shown as a
        // toast. This is the same text the force-exit test in SignInAccountTest expects.
        Intent intent = new Intent(app, SignInActivity.class).putExtra("user_name", "zhangwei")
                .putExtra("error_msg", "登录信息已失效，请重新登录");
        screen = AppRunner.start(intent);
        assertEquals("zhangwei", ((EditText) screen.findViewById(R.id.uname)).getText().toString());
        assertEquals("登录信息已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordOpensTheDomainsPage() throws Exception {
        // Empty fields are enough, since this link needs only the domain list.
        Activity screen = typeIn("", "");
        screen.findViewById(R.id.tv_forget_pwd).performClick();

        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(UXinPublicWebActivity.class.getName(), page.getComponent().getClassName());
        // The page URL is the tms address from the domain list (server + "/tms") with the page
        // path appended.
        assertEquals(server + "/tms/tms/ucUser/forgetPwdUxin.do", page.getStringExtra("url"));
        assertTrue(page.getBooleanExtra("isOtherApp", false));
    }

    @Test
    public void forgotPasswordFetchesTheDomainsWhenStartHadNone() throws Exception {
        // With the server stopped, the launch's own domain list request fails, so domainList stays
        // null.
        StandInServer.stop();
        Activity screen = AppRunner.launch();
        Thread.sleep(300); // the load at start fails at once (nobody listens), and silently
        // Runs whatever the failed load posted to the main looper before the server comes back.
        ShadowLooper.idleMainLooper();
        StandInServer.start();
        screen.findViewById(R.id.tv_forget_pwd).performClick();

        // The click fetches the list itself, and the page intent is only taken once the list has
        // arrived.
        AppRunner.waitUntil(() -> SignInActivity.domainList != null);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(server + "/tms/tms/ucUser/forgetPwdUxin.do", page.getStringExtra("url"));
        assertEquals(api, DomainCache.getInstance().get(app).getApi_url());
    }

    @Test
    public void forgotPasswordOnALaterSignInScreenWaitsNotForItsOwnLoad() throws Exception {
        typeIn("", ""); // this process already holds the domain list
        StandInServer.stop();
        Activity later = AppRunner.start(new Intent(app, SignInActivity.class)); // as after a log-out
        Thread.sleep(300); // its own load fails at once, and silently
        ShadowLooper.idleMainLooper();
        StandInServer.start();
        later.findViewById(R.id.tv_forget_pwd).performClick();

        // The list is already in memory here, so domainList gives nothing to wait on; the test
        // waits for the page's intent instead.
        AppRunner.waitUntil(() -> shadowOf(later).peekNextStartedActivity() != null);
        assertEquals(server + "/tms/tms/ucUser/forgetPwdUxin.do", shadowOf(later).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void registerOpensTheRegisterModule() throws Exception {
        Activity screen = AppRunner.launch();
        screen.findViewById(R.id.register).performClick();

        // The register screen is started on the application rather than on the sign-in activity,
        // so its intent is taken from the app's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ChoseAreaActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(AppRunner.texts(AppRunner.start(intent)).contains("选择地区"));
    }

    @Test
    public void failedContactsUpdateIsToldAndTheAppIsEnteredAnyway() throws Exception {
        // the server's data with a contact of zhangwei's that it cannot find: its contacts answer is an error
        JsonObject data = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/standin/data.json")),
                StandardCharsets.UTF_8), JsonObject.class);
        // Adds an unknown id to the teacher account's friends, so the server cannot answer that
        // account's contacts request.
        for (com.google.gson.JsonElement user : data.getAsJsonArray("users")) {
            if ("zhangwei".equals(user.getAsJsonObject().get("register_name").getAsString())) {
                user.getAsJsonObject().getAsJsonArray("friends").add("t999");
            }
        }
        // The edited data is written under target, so the server's own data file is never changed.
        Path broken = Paths.get("target/signin-broken-contacts.json");
        Files.write(broken, data.toString().getBytes(StandardCharsets.UTF_8));
        StandInServer.stop();
        StandInServer.start(broken.toString());
        try {
            // With the guide flag off, entering the app leads to MainActivity.
            PrefsUtil.putBoolean(app, "is_frist_teacher_use", false);
            Activity entered = signIn("zhangwei", "teacher123");

            assertEquals(MainActivity.class, entered.getClass());
            // The failed update is told in a toast while the app is still entered, and the
            // updating flag stays "true".
            assertEquals("无数据或服务不可达", ShadowToast.getTextOfLatestToast());
            assertEquals("true", AccountHelper.getUser(app).getFlag_of_updating());
        } finally {
            // Restarting on the default data in finally leaves the normal contacts for later
            // tests, which only reset the server.
            StandInServer.stop();
            StandInServer.start();
        }
    }
}
