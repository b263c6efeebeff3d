/*
 * Robolectric tests of app-wide screen tracking and logout. Each test starts from cleaned state
 * with a signed-in account and launches the app through AppRunner, as the launcher would. One
 * confirms logout in the settings screen, then checks that screens, account, preferences,
 * notifications and push services are cleared and that the process is killed. The other checks
 * which activity AppManager reports as top while screens open and close.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import com.obteria.macyandlarry.activity.MainActivity;
import com.obteria.macyandlarry.activity.SettingMoreActivity;
import com.obteria.macyandlarry.activity.base.AppManager;
import com.obteria.macyandlarry.service.MsgPushService;
import com.obteria.macyandlarry.service.StartMsgPushService;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.zhijiao.lingwu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    /**
     * Runs before each test, so both tests start with the same signed-in account and no leftover
     * data.
     */
    @Before
    public void setUp() throws Exception {
        BgSetup.clean();
        BgSetup.signIn("liqiang");
    }

    @Test
    public void logoutInSettingsClosesEveryScreenClearsTheAccountAndEndsTheProcess() throws Exception {
        // Preset values that logout must reset: the account preference to an empty string and the
        // arrearage value to 0.
        PrefsUtil.putString(BgSetup.ctx(), "parent_account", "liqiang");
        PrefsUtil.putLong(BgSetup.ctx(), "phone_arrearage_key", 5L);
        Activity main = AppRunner.launch();
        Activity more = AppRunner.start(new Intent(main, SettingMoreActivity.class));

        NotificationManager nm0 = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification so the test can check that logout removes it.
        nm0.notify(7, new Notification.Builder(main).setSmallIcon(R.drawable.main_tab_tip).setContentTitle("新消息").build());
        more.findViewById(R.id.logout_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout completes asynchronously, so the main looper runs until the shadow process
        // records a kill of this process's pid.
        AppRunner.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));

        assertTrue(main.isFinishing() && more.isFinishing());
        assertNull(AccountHelper.getUser(BgSetup.ctx()));
        // The "unset" fallback shows that the key still exists with an empty value rather than
        // having been removed.
        assertEquals("", PrefsUtil.getString(BgSetup.ctx(), "parent_account", "unset"));
        assertEquals(0L, PrefsUtil.getLong(BgSetup.ctx(), "phone_arrearage_key", -1L));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        List<String> stopped = new ArrayList<String>();
        // Drains the application's stopped-service intents in order, collecting their class names.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(MsgPushService.class.getName()));
        assertTrue(stopped.contains(StartMsgPushService.class.getName()));
    }

    @Test
    public void theTopScreenIsTheLastOpenedOneUntilItCloses() throws Exception {
        Activity main = AppRunner.launch();
        assertSame(MainActivity.class, main.getClass());
        // Built directly instead of through an intent, then taken through create, start and
        // resume.
        ActivityController<SettingMoreActivity> more = Robolectric.buildActivity(SettingMoreActivity.class).setup();

        assertSame(more.get(), AppManager.getInstance().getTopActivity());
        // Taking the activity through its lifecycle to destroy removes it, so the main activity is
        // top again.
        more.pause().stop().destroy();
        assertSame(main, AppManager.getInstance().getTopActivity());
    }
}
