/*
 * Checks the settings tab after signing in through SettingsRun: what it shows to a parent and a
 * teacher, which screen or web page each row opens, and the contacts sync that runs when the tab
 * opens. Each test starts from SettingsRun.clean, and settingsTab then signs in and opens the tab;
 * tapped returns the intent a row asked to start without starting it. The web rows open
 * UXinPublicWebActivity and differ by url, title and mType, with urls built on HOST. A few tests
 * change the cached sign-on info or a preference flag, or stop the server, before opening the tab,
 * so as to reach error paths.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.obteria.macyandlarry.activity.CacheManagerActivity;
import com.obteria.macyandlarry.activity.ClassListModifyActivity;
import com.obteria.macyandlarry.activity.FavoritesActivity;
import com.obteria.macyandlarry.activity.FriendsActivity;
import com.obteria.macyandlarry.activity.SettingFamilyActivity;
import com.obteria.macyandlarry.activity.SettingMoreActivity;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.UserInfoActivity;
import com.obteria.macyandlarry.business.ContactsSyncHelper;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.zhijiao.lingwu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInServer;

import static com.obteria.macyandlarry.SettingsRun.PARENT;
import static com.obteria.macyandlarry.SettingsRun.TEACHER;
import static com.obteria.macyandlarry.SettingsRun.settingsTab;
import static com.obteria.macyandlarry.SettingsRun.tapped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The "me" tab (SettingActivity), opened from MainActivity after signing in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * Must match the address the server listens on, because several asserts compare whole urls.
     */
    private static final String HOST = "http://127.0.0.1:8765";

    @Before
    public void setUp() {
        SettingsRun.clean();
    }

    /**
     * Compares only the component class name; the callers check any extras themselves.
     */
    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void parentSeesAvatarNameMobileAndStudentCard() throws Exception {
        Activity tab = settingsTab(PARENT);
        ImageView avatar = (ImageView) tab.findViewById(R.id.header);
        // The avatar arrives in the background, so the test waits until the header holds a
        // BitmapDrawable before reading the texts.
        AppRunner.waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);
        List<String> texts = AppRunner.texts(tab);
        assertTrue(texts.contains("李强"));
        assertTrue(texts.contains("手机：13900000002"));
        // The student card row is shown for the parent and, as the next test checks, hidden for
        // the teacher.
        assertTrue(tab.findViewById(R.id.stucard_layout).isShown());
    }

    @Test
    public void teacherSeesSchoolAndClassesJoined() throws Exception {
        Activity tab = settingsTab(TEACHER);
        List<String> texts = AppRunner.texts(tab);
        assertTrue(texts.contains("灵武市第一小学"));
        // The teacher's two classes are joined with "、", in the order this assert fixes.
        assertTrue(texts.contains("三年级(2)班、一年级(1)班"));
        assertFalse(tab.findViewById(R.id.stucard_layout).isShown());
    }

    @Test
    public void profileRowOpensUserInfoInPreview() throws Exception {
        Intent info = tapped(settingsTab(PARENT), R.id.user_info_layout);
        assertOpens(UserInfoActivity.class, info);
        assertEquals("我", info.getStringExtra("preview"));
    }

    @Test
    public void accountRowOpensTheChangePasswordPage() throws Exception {
        Activity tab = settingsTab(TEACHER);
        // The about_layout row on this tab opens the change-password page: code 4113, with the
        // current ut value from the cached sign-on info at the end of the url.
        Intent page = tapped(tab, R.id.about_layout);
        assertOpens(UXinPublicWebActivity.class, page);
        assertEquals(HOST + "/sso/sso/service?code=4113&ut=" + CacheCleaner.getSsoAuthInfo().getUt(),
                page.getStringExtra("url"));
        assertEquals(4113, page.getIntExtra("mType", 0));
    }

    @Test
    public void customerServiceRowOpensItsPage() throws Exception {
        Intent page = tapped(settingsTab(PARENT), R.id.qianniukefu_layout);
        assertOpens(UXinPublicWebActivity.class, page);
        // Customer service uses code 4148 and, unlike the password page, sets a title and the
        // webTitle flag.
        assertTrue(page.getStringExtra("url").startsWith(HOST + "/sso/sso/service?code=4148&ut="));
        assertEquals("在线客服", page.getStringExtra("title"));
        assertTrue(page.getBooleanExtra("webTitle", false));
    }

    @Test
    public void teacherChangesClasses() throws Exception {
        assertOpens(ClassListModifyActivity.class, tapped(settingsTab(TEACHER), R.id.rl_my_class));
    }

    @Test
    public void teacherWithoutSchoolIsToldToSignInAgain() throws Exception {
        Activity main = SettingsRun.signIn(TEACHER);
        // Blanks schoolId in the cached sign-on info after signing in, so tapping the class row
        // only gives the missing-school toast.
        ReflectionHelpers.setField(CacheCleaner.getSsoAuthInfo(), "schoolId", "");
        SettingsRun.tap(main, R.id.main_tab_settings).findViewById(R.id.rl_my_class).performClick();
        assertEquals("缺少学校信息，请重新登录！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheRowOpensCacheManager() throws Exception {
        assertOpens(CacheManagerActivity.class, tapped(settingsTab(TEACHER), R.id.cache_manager_layout));
    }

    @Test
    public void parentOpensMyOrders() throws Exception {
        Intent page = tapped(settingsTab(PARENT), R.id.my_order_layout);
        assertOpens(UXinPublicWebActivity.class, page);
        assertEquals("我的订单", page.getStringExtra("title"));
        assertEquals(HOST + "/tms/order/list", page.getStringExtra("url"));
        // The orders page is the one web row here whose url is a plain path on HOST with no code
        // or ut, and its mType is 4150.
        assertEquals(4150, page.getIntExtra("mType", 0));
    }

    @Test
    public void teacherOpensPointsWithNameAndArea() throws Exception {
        Activity tab = settingsTab(TEACHER);
        // The order row is hidden for teachers, and the points url carries the username and the
        // account's area code.
        assertFalse(tab.findViewById(R.id.my_order_layout).isShown());
        Intent page = tapped(tab, R.id.yxjfen_layout);
        assertEquals(HOST + "/ub/points/index?username=zhangwei&areacode=640181", page.getStringExtra("url"));
    }

    @Test
    public void favoritesRowOpensFavorites() throws Exception {
        assertOpens(FavoritesActivity.class, tapped(settingsTab(PARENT), R.id.collection_manager_layout));
    }

    @Test
    public void studentCardRowOpensFamilyNumbers() throws Exception {
        assertOpens(SettingFamilyActivity.class, tapped(settingsTab(PARENT), R.id.stucard_layout));
    }

    @Test
    public void settingsRowOpensMoreSettings() throws Exception {
        assertOpens(SettingMoreActivity.class, tapped(settingsTab(TEACHER), R.id.settings_layout));
    }

    @Test
    public void pendingContactsSyncRunsOnOpening() throws Exception {
        Activity main = SettingsRun.signIn(PARENT);
        // Setting the pending flag makes opening the tab run the contacts sync; success clears the
        // flag and sets the friends list's refresh flag.
        PrefsUtil.setBoolean(main, ContactsSyncHelper.CONTACTS_REFRESH_KEY, true);
        SettingsRun.tap(main, R.id.main_tab_settings);
        AppRunner.waitUntil(() -> "通讯录更新成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PrefsUtil.getBoolean(main, ContactsSyncHelper.CONTACTS_REFRESH_KEY));
        assertTrue(PrefsUtil.getBoolean(main, FriendsActivity.FRIENDS_REFRESH_KEY));
    }

    @Test
    public void failedContactsSyncShowsWhyAndStaysPending() throws Exception {
        Activity main = SettingsRun.signIn(PARENT);
        PrefsUtil.setBoolean(main, ContactsSyncHelper.CONTACTS_REFRESH_KEY, true);
        // With the server stopped the sync fails: a dialog gives the reason and the pending flag
        // stays true.
        StandInServer.stop();
        SettingsRun.tap(main, R.id.main_tab_settings);
        AppRunner.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("通讯录更新失败:"));
        assertTrue(PrefsUtil.getBoolean(main, ContactsSyncHelper.CONTACTS_REFRESH_KEY));
    }

    @Test
    public void backGoesToTheHomeScreen() throws Exception {
        Activity tab = settingsTab(TEACHER);
        // On this tab, back starts the home screen intent instead of finishing the activity.
        tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = SettingsRun.opened(tab);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(tab.isFinishing());
    }
}
