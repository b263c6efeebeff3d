/*
 * Drives the teaching-app tab from end to end: setUp signs a user in, openTab opens the tab's web
 * page, and the tests then call the page's WebJsBridge the way its JavaScript would. openTab must
 * run before tile or tap, because both use the bridge and page it stores. tile reads the badge
 * list the page renders, and tap replays an app click and returns whatever activity the click
 * started. The tests cover installing the bundled HTML, unread counts, user info, routing clicks
 * by app type, and the dialogs for closed apps.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.cloudfolder.PhotoSharedActivity;
import com.obteria.macyandlarry.activity.messages.ExpertRecommend;
import com.obteria.macyandlarry.business.LocalPageManager;
import com.obteria.macyandlarry.database.JiaoXueYingYongDBO;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.obteria.macyandlarry.webview.WebJsBridge;
import com.zhijiao.lingwu.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TeachingAppTest {
    /**
     * Replaced on every openTab call by the object the page's WebView exposes to JavaScript; tile
     * and tap both go through it.
     */
    private WebJsBridge bridge;
    /**
     * The page activity from the latest openTab; tap reads the next activity it started.
     */
    private Activity page;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from the same stored state with zhangwei
        // signed in; the user-info test relies on that account.
        BgSetup.clean();
        BgSetup.signIn("zhangwei");
        // The web package was checked a moment ago, so the tab shows the bundled page.
        PrefsUtil.putLong(BgSetup.ctx(), "teaching_app_zip_update_key", System.currentTimeMillis());
    }

    /** Taps the teaching-app tab and returns the page it shows. */
    private Activity openTab() throws Exception {
        // Because setUp signed a user in, launch yields the main screen here, not the sign-in
        // screen that StartTest sees.
        Activity main = AppRunner.launch();
        main.findViewById(R.id.main_tab_edu_app).performClick();
        // The click can start the page later, so this waits until an activity start is queued
        // before taking it.
        AppRunner.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the queued intent off the queue, and AppRunner.start turns
        // it into the page whose views are read below.
        page = AppRunner.start(shadowOf(main).getNextStartedActivity());
        // The WebView must be the first child of web_container; any other view there makes this
        // cast fail.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(R.id.web_container)).getChildAt(0);
        // UXinJSInterface is the name under which the page registered its bridge, so these are the
        // same methods the bundled HTML calls.
        bridge = (WebJsBridge) shadowOf(webView).getJavascriptInterface("UXinJSInterface");
        return page;
    }

    /**
     * Parses getAppUnReadNum afresh on each call so that badge changes made by taps show up; an
     * app name with no tile fails the test, with that name as the message.
     */
    private JSONObject tile(String appName) throws Exception {
        JSONArray tiles = new JSONArray(bridge.getAppUnReadNum());
        for (int i = 0; i < tiles.length(); i++) {
            if (appName.equals(tiles.getJSONObject(i).getString("appName"))) {
                return tiles.getJSONObject(i);
            }
        }
        throw new AssertionError(appName);
    }

    /** The page's onAppItemClick, which WebView calls on its JavaBridge thread. */
    private Intent tap(String json) throws Exception {
        // Runs the click on its own thread and joins it, then drains the main looper so that
        // posted work such as starting an activity or showing a dialog runs. The result is null
        // when the tap started nothing.
        Thread javaBridge = new Thread(() -> bridge.onAppItemClick(json));
        javaBridge.start();
        javaBridge.join();
        ShadowLooper.idleMainLooper();
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void theTabInstallsTheBundledPageAndShowsIt() throws Exception {
        openTab();

        // The bundled package's version, 2018041201, becomes a directory under LOCAL_PAGE_DIR, and
        // HTML_PATH is the page inside that directory.
        String html = LocalPageManager.LOCAL_PAGE_DIR + "2018041201" + LocalPageManager.HTML_PATH;
        assertEquals(UXinPublicWebActivity.class, page.getClass());
        assertEquals("file://" + html, page.getIntent().getStringExtra("url"));
        WebView webView = (WebView) ((ViewGroup) page.findViewById(R.id.web_container)).getChildAt(0);
        assertEquals("file://" + html, shadowOf(webView).getLastLoadedUrl());
        // The file on disk must be the real bundle, so it has to mention getAppUnReadNum, the
        // bridge call the page relies on.
        assertTrue(new String(Files.readAllBytes(new File(html).toPath()), "UTF-8").contains("getAppUnReadNum"));
        // Installing the bundle stores its version and a file count of 1 in the preferences.
        assertEquals(2018041201L, PrefsUtil.getLong(page, LocalPageManager.ZIP_VERSION_KEY, 0L));
        assertEquals(1L, PrefsUtil.getLong(page, LocalPageManager.ZIP_FILE_NUM_KEY, 0L));

        // Deleting the page and reopening the tab shows that a missing HTML file causes a
        // reinstall, even though the stored version already matches.
        assertTrue(new File(html).delete());
        openTab();
        assertEquals("file://" + html, page.getIntent().getStringExtra("url"));
        assertTrue(new File(html).exists());
    }

    @Test
    public void thePageListsTheAppsWithTheUnreadRecommendations() throws Exception {
        // A saved message of type 5 counts as one unread item for the 每日推荐 tile, which reports app
        // type 12; seven tiles are listed in all.
        Message m = new Message();
        m.message_id = "m5";
        m.message_type = 5;
        new MessageDao().saveMessage(BgSetup.ctx(), m);
        openTab();

        assertEquals("1", tile("每日推荐").getString("unRead"));
        assertEquals("12", tile("每日推荐").getString("type"));
        assertEquals("1", tile("课文朗读").getString("unRead"));
        assertEquals("0", tile("家长之友").getString("unRead"));
        assertEquals(7, new JSONArray(bridge.getAppUnReadNum()).length());
    }

    @Test
    public void thePageGetsTheSignedInUsersInfoAndClass() throws Exception {
        openTab();
        // The user info comes from SSO auth data that loads after the tab opens, so the test waits
        // until CacheCleaner holds it.
        AppRunner.waitUntil(() -> CacheCleaner.getSsoAuthInfo() != null);

        JSONObject info = new JSONObject(bridge.getUserInfo());
        // The signed-in account is a parent: studentId is empty, while parentId and username are
        // both the sign-in name.
        assertEquals("", info.getString("studentId"));
        assertEquals("zhangwei", info.getString("parentId"));
        assertEquals("zhangwei", info.getString("username"));
        assertEquals("张伟", info.getString("realName"));
        assertEquals("13800000001", info.getString("phone"));
        assertEquals("3", info.getString("gradeCode"));
        assertEquals("c0302", info.getString("classId"));
    }

    @Test
    public void tappingAnAppOpensItsPageAndClearsItsBadge() throws Exception {
        openTab();
        // The click's type becomes the mType extra and showTitleBar becomes webTitle on the
        // UXinPublicWebActivity intent.
        Intent web = tap("{\"type\":24,\"url\":\"http://a/read\",\"title\":\"课文朗读\",\"showTitleBar\":true}");

        assertEquals(UXinPublicWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://a/read", web.getStringExtra("url"));
        assertEquals("课文朗读", web.getStringExtra("title"));
        assertEquals(24, web.getIntExtra("mType", 0));
        assertTrue(web.getBooleanExtra("webTitle", false));
        // Opening the app clears its badge, which stood at 1 before the tap, as the
        // recommendations test shows.
        assertEquals("0", tile("课文朗读").getString("unRead"));
    }

    @Test
    public void appsWithTheirOwnScreensOpenThem() throws Exception {
        openTab();
        // Type 2 opens its own screen and resets its badge to 0.
        tap("{\"type\":2,\"url\":\"u\",\"title\":\"智学助手\",\"showTitleBar\":false}");
        assertEquals("0", tile("智学助手").getString("unRead"));
        // For 家长之友 the badge takes the tapped newsId, read here from the nested data object and in
        // the next tap from the top level.
        tap("{\"type\":20,\"url\":\"u\",\"title\":\"家长之友\",\"showTitleBar\":false,\"data\":{\"newsId\":\"77\"}}");
        assertEquals("77", tile("家长之友").getString("unRead"));
        Intent friends = tap("{\"type\":20,\"url\":\"http://a/f\",\"title\":\"家长之友\",\"showTitleBar\":false,\"newsId\":\"78\"}");
        assertEquals("http://a/f", friends.getStringExtra("url"));
        assertEquals("78", tile("家长之友").getString("unRead"));

        // Type 12 opens ExpertRecommend for message type 5 and does not need a url.
        Intent recommend = tap("{\"type\":12,\"url\":\"\",\"title\":\"每日推荐\",\"showTitleBar\":true}");
        assertEquals(ExpertRecommend.class.getName(), recommend.getComponent().getClassName());
        assertEquals(5, recommend.getIntExtra("message_type", 0));

        // At first, photo sharing (type 4134) starts nothing and asks for pairing in a dialog;
        // only that dialog's positive button starts PhotoSharedActivity.
        assertEquals(null, tap("{\"type\":4134,\"url\":\"\",\"title\":\"照片共享\",\"showTitleBar\":true}"));
        AlertDialog pairing = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("照片共享/PPT控制需与教学机配合使用，请先开启教学机，点击确定开始配对！",
                shadowOf(pairing).getMessage().toString());
        pairing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click posts its work, so the looper has to run before the start can be seen.
        ShadowLooper.idleMainLooper();
        assertEquals(PhotoSharedActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // The hotspot app (type 4135) opens the system tether settings. While nothing resolves, it
        // only shows a toast; once the package manager maps the DATA_ROAMING_SETTINGS intent to
        // TetherSettings, the same tap starts that component.
        String hotspot = "{\"type\":4135,\"url\":\"\",\"title\":\"热点\",\"showTitleBar\":true}";
        assertEquals(null, tap(hotspot));
        assertEquals("未找到wifi热点设置类包，请进入设置->无线和网络->更多查找移动热点", ShadowToast.getTextOfLatestToast());
        ComponentName tether = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = tether.getPackageName();
        settings.activityInfo.name = tether.getClassName();
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.settings.DATA_ROAMING_SETTINGS").setComponent(tether), settings);
        assertEquals(tether, tap(hotspot).getComponent());
    }

    @Test
    public void aClosedAppShowsItsTipOrThePagesOwnDialog() throws Exception {
        openTab();
        // Closed-app tips are stored after the tab opens, so the test waits until 口算王 has one in
        // the database.
        AppRunner.waitUntil(() -> !new JiaoXueYingYongDBO().getClosedTip(page, "口算王").isEmpty());
        String kousuan = "{\"type\":27,\"url\":\"u\",\"title\":\"口算王\",\"showTitleBar\":true}";

        // With a stored tip and no dialog set by the page, tapping the closed app shows the tip
        // and starts nothing.
        assertEquals(null, tap(kousuan));
        assertEquals("口算王仅对学生和家长开放", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Once the page supplies its own dialog, later taps show its text and button labels in
        // place of the stored tip; the key is spelled cancleBtn.
        bridge.getAppClickTip("{\"content\":\"去开通吧\",\"okBtn\":\"开通\",\"cancleBtn\":\"取消\","
                + "\"url\":\"http://a/open\",\"title\":\"开通\"}");
        assertEquals(null, tap(kousuan));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("去开通吧", shadowOf(offer).getMessage().toString());
        assertEquals("开通", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Confirming opens the offered url as mType 4121, and the tile's badge stays at 1.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent web = shadowOf(page).getNextStartedActivity();
        assertEquals("http://a/open", web.getStringExtra("url"));
        assertEquals(4121, web.getIntExtra("mType", 0));
        assertEquals("1", tile("口算王").getString("unRead"));
    }
}
