/*
 * Robolectric tests of what happens around a signed-in account. A later launch lands on the main
 * screen. Logging out through the settings screen kills the process and clears the analytics user,
 * so the next launch shows sign-in. A force-exit broadcast finishes the open screens, drops the
 * user and the contacts table, and reopens sign-in with the name prefilled. Each test signs in
 * through SignInTest.signIn and reaches settings through settingsMore, after the @Before reuses
 * SignInTest's reset and marks both first-use guides as seen.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.widget.EditText;

import com.obteria.macyandlarry.activity.MainActivity;
import com.obteria.macyandlarry.activity.SettingActivity;
import com.obteria.macyandlarry.activity.SignInActivity;
import com.obteria.macyandlarry.activity.base.AppManager;
import com.obteria.macyandlarry.database.DatabaseManager;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.zhijiao.lingwu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account's start and end: launcher, log out, force exit (the role switch: SettingsMoreTest). */
@RunWith(RobolectricTestRunner.class)
public class SignInAccountTest {
    Application app;

    @Before
    public void clean() {
        // Reuses SignInTest's reset of the server, the static domain list, the database and the
        // account, so both test classes start from the same state.
        new SignInTest().clean();
        app = RuntimeEnvironment.getApplication();
        // With the first-use flags false, sign-in goes straight to MainActivity instead of
        // NavigateActivity, and settingsMore needs the main screen's tab bar.
        PrefsUtil.putBoolean(app, "is_frist_teacher_use", false);
        PrefsUtil.putBoolean(app, "is_frist_parent_use", false);
    }

    /** From the main screen: the "me" tab, then its settings row. */
    static Activity settingsMore(Activity main) throws Exception {
        main.findViewById(R.id.main_tab_settings).performClick();
        // Robolectric only records the intent a click starts, so the test takes it from the shadow
        // and starts it through AppRunner.
        Activity me = AppRunner.start(shadowOf(main).getNextStartedActivity());
        assertEquals(SettingActivity.class, me.getClass());
        me.findViewById(R.id.settings_layout).performClick();
        return AppRunner.start(shadowOf(me).getNextStartedActivity());
    }

    @Test
    public void signedInUserStartsOnTheMainScreen() throws Exception {
        SignInTest.signIn("zhangwei", "teacher123");

        assertEquals(MainActivity.class, AppRunner.launch().getClass());
    }

    @Test
    public void logOutClosesTheAppAndTheNextStartShowsSignIn() throws Exception {
        Activity main = SignInTest.signIn("zhangwei", "teacher123");
        Activity more = settingsMore(main);
        String umeng = "mobclick_agent_user_" + app.getPackageName();
        // Waits until the analytics agent has written the signed-in name, so the later wait for
        // its removal shows that logging out cleared it, not that it was never set.
        AppRunner.waitUntil(() -> app.getSharedPreferences(umeng, 0).getString("au_u", null) != null);

        more.findViewById(R.id.logout_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出帐号？", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed log-out ends by killing its own process, and ShadowProcess records the
        // kill instead of ending the test JVM.
        AppRunner.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));

        // (the screens, account and prefs that exitApp clears: AppManagerTest)
        AppRunner.waitUntil(() -> app.getSharedPreferences(umeng, 0).getString("au_u", null) == null);
        assertEquals(SignInActivity.class, AppRunner.launch().getClass());
    }

    @Test
    public void forceExitClosesTheScreensAndAsksForSignInAgain() throws Exception {
        Activity main = SignInTest.signIn("zhangwei", "teacher123");
        Activity more = settingsMore(main);

        AppManager.getInstance().sendForceExitBroadcast(app);
        // The broadcast is handled asynchronously, so the test waits on the first screen before
        // checking the others.
        AppRunner.waitUntil(main::isFinishing);

        assertTrue(more.isFinishing());
        assertEquals(null, AccountHelper.getUser(app));
        // whoever signs in next gets their own contacts, not these
        assertFalse(DatabaseManager.getInstance(app).exists("select * from t_groupFriend limit 1"));
        // The sign-in screen is started from the main activity, so its intent is found on main's
        // shadow rather than on the application's.
        Activity signIn = AppRunner.start(shadowOf(main).getNextStartedActivity());
        assertEquals(SignInActivity.class, signIn.getClass());
        assertEquals("zhangwei", ((EditText) signIn.findViewById(R.id.uname)).getText().toString());
        assertEquals("登录信息已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
