/*
 * Signs a user in through the app's sign-in screen against the local server, opens the settings
 * tab and then its settings row, and checks what each row of the more-settings screen does.
 * SettingsRun supplies the flow: clean resets the server and logs out before each test, tap starts
 * the screen an intent asked for, and tapped returns that intent without starting it. The account
 * names PARENT, TEACHER and STUDENT pick the role, and the parent has a linked account that the
 * role switch can reach. Some tests stop the server or clear cached sign-on info to reach failure
 * paths.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obteria.macyandlarry.activity.AboutActivity;
import com.obteria.macyandlarry.activity.RemindSettingActivity;
import com.obteria.macyandlarry.activity.RoleSwitchActivity;
import com.obteria.macyandlarry.activity.SMSSettingActivity;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.AppConfig;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhijiao.lingwu.R;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandInServer;

import static com.obteria.macyandlarry.SettingsRun.PARENT;
import static com.obteria.macyandlarry.SettingsRun.TEACHER;
import static com.obteria.macyandlarry.SettingsRun.tapped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** More settings (SettingMoreActivity), from the settings tab's settings row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMoreTest {

    @Before
    public void setUp() {
        SettingsRun.clean();
    }

    /**
     * Signs in as name, taps the settings tab and then the settings row, and returns the
     * more-settings screen that was started.
     */
    private static Activity more(String name) throws Exception {
        return SettingsRun.tap(SettingsRun.settingsTab(name), R.id.settings_layout);
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the positive button of the newest dialog; idling then runs what the click posted
        // before the test checks the results.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks this row of the role switch popup and returns the main screen of the account signed in. */
    private static Activity switchTo(Activity more, int row) throws Exception {
        more.findViewById(R.id.role_switch_layout).performClick();
        ((WheelView) SettingsRun.popup(R.id.wheel)).setCurrentItem(row);
        SettingsRun.popup(R.id.btn_confirm).performClick();
        Intent role = SettingsRun.opened(more);
        assertEquals(RoleSwitchActivity.class.getName(), role.getComponent().getClassName());
        // entered waits for the role switch screen to hand on, confirms any account popup and
        // passes the guide, just as after signing in.
        return SettingsRun.entered(AppRunner.follow(AppRunner.start(role)));
    }

    @Test
    public void parentSwitchesToALinkedAccountAndBack() throws Exception {
        Activity child = switchTo(more(PARENT), 1);
        assertEquals("lixiaoming", AccountHelper.getUser(child).getRegisterName());

        Activity more = SettingsRun.tap(SettingsRun.tap(child, R.id.main_tab_settings), R.id.settings_layout);
        // The linked account also sees the role switch row, which is how the test gets back to the
        // parent.
        assertTrue(more.findViewById(R.id.role_switch_layout).isShown());
        Activity parent = switchTo(more, 0);
        assertEquals("liqiang", AccountHelper.getUser(parent).getRegisterName());
    }

    @Test
    public void remindRowOpensReminderSettings() throws Exception {
        assertEquals(RemindSettingActivity.class.getName(),
                tapped(more(PARENT), R.id.remind_set_layout).getComponent().getClassName());
    }

    @Test
    public void teacherOpensSmsSettingsAndHasNoRoleSwitch() throws Exception {
        Activity more = more(TEACHER);
        assertFalse(more.findViewById(R.id.role_switch_layout).isShown());
        assertEquals(SMSSettingActivity.class.getName(), tapped(more, R.id.rl_sms_set).getComponent().getClassName());
    }

    @Test
    public void changePasswordOpensItsPage() throws Exception {
        Intent page = tapped(more(PARENT), R.id.rl_modify_pwd);
        assertEquals(UXinPublicWebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").startsWith("http://127.0.0.1:8765/sso/sso/service?code=4113&ut="));
        assertEquals(4113, page.getIntExtra("mType", 0));
    }

    @Test
    public void changePasswordWithoutServerSaysWhy() throws Exception {
        Activity more = more(PARENT);
        // With no cached sign-on info and the server stopped, the page cannot be opened: the test
        // waits for the network-failure toast and then checks that no screen started.
        CacheCleaner.setSsoAuthInfo(null);
        StandInServer.stop();
        more.findViewById(R.id.rl_modify_pwd).performClick();
        AppRunner.waitUntil(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(org.robolectric.Shadows.shadowOf(more).getNextStartedActivity());
    }

    @Test
    public void aboutRowOpensAbout() throws Exception {
        assertEquals(AboutActivity.class.getName(), tapped(more(TEACHER), R.id.about_layout).getComponent().getClassName());
    }

    @Test
    public void clearCacheDeletesCachedFilesAfterConfirming() throws Exception {
        Activity more = more(PARENT);
        // The avatar URL is the key in ImageLoader's disk cache; waiting until the file exists
        // makes sure it is on disk before the clear, so its deletion is actually tested.
        File avatar = ImageLoader.getInstance().getDiskCache().get("http://127.0.0.1:8765/download/files/liqiang.bmp");
        AppRunner.waitUntil(avatar::exists);
        File cached = new File(FileUtil.getResourceDir(), "lesson1.txt");
        File recorded = new File(AppConfig.ROOT_DIR + "/unxin/audio/", "clip.amr");
        // Puts one byte each in the resource folder and the audio folder, so the clear is checked
        // against cached images, resources and recordings.
        for (File f : new File[]{cached, recorded}) {
            f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), new byte[]{1});
        }
        more.findViewById(R.id.clear_cache_layout).performClick();
        confirm();
        assertFalse(avatar.exists());
        assertFalse(cached.exists());
        assertFalse(recorded.exists());
    }

    @Test
    public void logOutForgetsTheAccount() throws Exception {
        Activity more = more(PARENT);
        more.findViewById(R.id.logout_layout).performClick();
        confirm();
        // Waits for the screen to finish before checking that the user and the
        // relation_account_info preference are gone.
        AppRunner.waitUntil(more::isFinishing);
        assertNull(AccountHelper.getUser(more));
        assertEquals("", PrefsUtil.getString(more, "relation_account_info"));
        // the next user, whose sign-in carries no sign-on info, gets their own from the server
        SettingsRun.settingsTab(SettingsRun.STUDENT);
        AppRunner.waitUntil(() -> "stu1003".equals(CacheCleaner.getStudentId()));
    }

    @Test
    public void backClosesMoreSettings() throws Exception {
        Activity more = more(TEACHER);
        assertTrue(AppRunner.texts(more).contains("设置"));
        // A tap on image_btn_left leaves the screen finishing at once, with no waiting needed.
        more.findViewById(R.id.image_btn_left).performClick();
        assertTrue(more.isFinishing());
    }
}
