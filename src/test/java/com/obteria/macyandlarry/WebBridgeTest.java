/*
 * Tests for the UXinJSInterface calls a page makes on a UXinPublicWebActivity: loading and alert
 * dialogs, opening and closing pages, titles, photos, work submission, cookies and resources
 * fetched by rcode. Before each test clean() starts and resets StandInServer, logs out the
 * account, empties the resource directory and clears the static list of open pages. That way no
 * test sees the pages, files or account of an earlier one. Pages are opened through the WebPages
 * helpers, and next and started read back the intents a page launched. Calls that do background
 * work are awaited with AppRunner.waitUntil.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.*;
import com.obteria.macyandlarry.activity.base.AppManager;
import com.obteria.macyandlarry.database.DatabaseManager;
import com.obteria.macyandlarry.entity.ImageDetailEntity;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.widget.WebLoadingDialog;
import com.zhijiao.lingwu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import standin.StandInServer;

import static android.content.DialogInterface.*;
import static com.obteria.macyandlarry.WebPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The calls a page makes on UXinJSInterface, and what the page or the user gets back. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * Most tests open this page first.
     */
    private final String points = url("/points/index");

    @Before
    public void clean() throws Exception {
        // The server is started and then reset, so each test gets the server's starting state.
        StandInServer.start();
        StandInServer.reset();
        AppManager.getInstance().logoutAccount(RuntimeEnvironment.getApplication());
        FileUtil.clearDirectory(FileUtil.getResourceDir());
        // Clearing the list keeps pages from earlier tests out of index-based calls such as
        // popToIndexController and closeAllWebView.
        Field pages = UXinPublicWebActivity.class.getDeclaredField("pages"); // holds pages Robolectric never destroyed
        pages.setAccessible(true);
        ((List<?>) pages.get(null)).clear();
    }

    /** Starts the web page that {@code from} opened last, checking its type. */
    private static Activity next(Activity from, int mType) throws Exception {
        // getNextStartedActivity consumes the intent, so each call to next reads the following
        // launch.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The default of -1 makes an intent without an mType extra fail the check.
        assertEquals(mType, intent.getIntExtra("mType", -1));
        return AppRunner.start(intent);
    }

    private static Intent started(Activity page) throws Exception {
        // Waits for launches that happen after background work. The peek leaves the intent in
        // place, and the following get consumes it.
        AppRunner.waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        return shadowOf(page).getNextStartedActivity();
    }

    private static boolean loading() {
        // Only a WebLoadingDialog that is still showing counts; a closed one or another dialog
        // type gives false.
        return ShadowDialog.getLatestDialog() instanceof WebLoadingDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void loadingCallsShowAndHideTheLoadingDialog() throws Exception {
        Activity page = open(points);
        js(page).showProgress();
        assertTrue(loading());
        // showProgress/hideProgress and showAlert/hideAlert drive the same loading dialog, and
        // showProgress with a message shows it too.
        js(page).hideProgress();
        assertFalse(loading());
        js(page).showAlert("loading");
        assertTrue(loading());
        js(page).hideAlert();
        assertFalse(loading());
        js(page).showProgress("正在提交");
        assertTrue(loading());
    }

    @Test
    public void showAlertWithJsonShowsThePagesDialog() throws Exception {
        Activity page = open(points);
        // The title is read from the key titile and the message from content; the two entries in
        // buttonList become the dialog's buttons.
        js(page).showAlertWithJson("{\"titile\":\"提醒\",\"content\":\"作业已提交\",\"buttonList\":[{\"btnTitle\":\"知道了\"},{\"btnTitle\":\"稍后\"}]}");
        AlertDialog dialog = alert();
        assertEquals("提醒", shadowOf(dialog).getTitle().toString());
        assertEquals("作业已提交", message(dialog));
        // The negative button closes the dialog once the main looper has run its click.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pageOpensNewPagesOfEachKind() throws Exception {
        // An ActivityController is kept so the test can later pause, resume and destroy this page
        // itself.
        ActivityController<UXinPublicWebActivity> shown = Robolectric.buildActivity(UXinPublicWebActivity.class,
                new Intent().putExtra("url", points)).setup();
        Activity page = shown.get();
        js(page).openNewWebPage("我的订单", url("/order/list"));
        // openNewWebPage launches a page with mType 4121 that loads the given URL and shows the
        // given title.
        Activity opened = next(page, 4121);
        assertEquals(url("/order/list"), loaded(opened));
        assertTrue(AppRunner.texts(opened).contains("我的订单"));
        js(page).openProgressController(url("/phone/pay"));
        assertEquals(url("/phone/pay"), loaded(next(page, 4121)));
        js(page).openSSoController(url("/sso/service?code=4148"));
        // openSSoController launches with mType 4104, unlike the other single-page calls here.
        assertEquals(url("/sso/service?code=4148"), loaded(next(page, 4104)));

        js(page).openNewWebPageList(new String[]{"订单", "积分"}, "[{\"url\":\"" + url("/order/list") + "\"},{\"url\":\""
                + points + "\"}]", "", "我的");
        // openNewWebPageList launches one page with mType 4132. Its first tab loads first, and
        // clicking the second tab's title loads the second URL.
        Activity tabs = next(page, 4132);
        assertEquals(url("/order/list"), loaded(tabs));
        clickText(tabs.findViewById(R.id.web_tabs), "积分");
        assertEquals(points, loaded(tabs));

        // isNeedReloadThisPage "1" marks the opener to reload when it is resumed; the pause and
        // resume below check that it reloads exactly once.
        js(page).openNewProgressControllerFromJson("{\"url\":\"" + url("/order/list") + "\",\"isNeedReloadThisPage\":\"1\"}");
        assertEquals(url("/order/list"), loaded(next(page, 4121)));
        shown.pause();
        assertTrue(shadowOf(web(page)).wasOnPauseCalled());
        shown.resume();
        assertEquals("the opener reloads when it comes back", 1, shadowOf(web(page)).getReloadInvocations());

        js(page).openCustomerWebPage("{\"url\":\"" + url("/cms/ads/1") + "\",\"title\":\"同步学习\"}");
        // openCustomerWebPage launches SyncLearnActivity instead of a web page, and that activity
        // loads the URL from the JSON.
        Intent customer = shadowOf(page).getNextStartedActivity();
        assertEquals(SyncLearnActivity.class.getName(), customer.getComponent().getClassName());
        assertEquals(url("/cms/ads/1"), loaded(AppRunner.start(customer)));

        // Once the page is destroyed, its WebView no longer has the UXinJSInterface bridge.
        shown.pause().stop().destroy();
        assertNull(shadowOf(web(page)).getJavascriptInterface("UXinJSInterface"));
    }

    @Test
    public void pageClosesItselfOthersOrAllAndReturnsAChapter() throws Exception {
        // The root page is opened with mType 4121, and two more pages go above it.
        Activity root = open(points, "mType", 4121);
        Activity second = open(url("/order/list"));
        Activity third = open(url("/phone/pay"));
        // Index 0 is the root only because clean() emptied the pages list. Popping to it finishes
        // both pages above and keeps the root.
        js(third).popToIndexController("0");
        assertTrue(third.isFinishing() && second.isFinishing());
        assertFalse(root.isFinishing());
        Activity other = open(points);
        js(other).popTheController();
        assertTrue(other.isFinishing());
        other = open(points);
        js(other).closeWebView();
        assertTrue(other.isFinishing());

        Activity chapter = open(points);
        // setCurrentEduChapter finishes the page with result code 5 and passes the JSON unchanged
        // in the chapterJson extra.
        js(chapter).setCurrentEduChapter("{\"chapterId\":\"3\"}");
        assertEquals(5, shadowOf(chapter).getResultCode());
        assertEquals("{\"chapterId\":\"3\"}", shadowOf(chapter).getResultIntent().getStringExtra("chapterJson"));
        assertTrue(chapter.isFinishing());

        // exchangeRootUrl finishes the root and launches a new 4121 page with the new URL.
        js(root).exchangeRootUrl(url("/cms/ads/1"));
        assertTrue(root.isFinishing());
        Activity newRoot = next(root, 4121);
        assertEquals(url("/cms/ads/1"), loaded(newRoot));
        js(newRoot).popToRootController();
        assertTrue(newRoot.isFinishing());
        // popToRootController on a lone 4121 page finishes it and opens a local file page, whose
        // path must match this pattern.
        assertTrue(loaded(next(newRoot, 4121)).matches("file://.*/unxin/localpage/\\d+/extendAppWebpage/html/extendAppWebpage.html"));

        // A 4132 page built from extras with one tab.
        Activity tabs = open(null, "mType", 4132, "pageTitles", new String[]{"订单"}, "tabArray", "[\"" + points + "\"]");
        // On this tab page popToRootController reloads the first tab instead of finishing. Only
        // closeAllWebView closes it.
        js(tabs).popToRootController();
        assertEquals(points, loaded(tabs));
        js(tabs).closeAllWebView();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void expiredSignOnOrAlterViewShowTheErrorDialogAndSignOnAgain() throws Exception {
        signIn("zhangwei", "teacher123");
        Activity page = open(points);
        // alterViewShow and AuthenticTimeout both show the service_invalid message.
        js(page).alterViewShow();
        assertEquals(page.getString(R.string.service_invalid), message(alert()));
        alert().dismiss();
        js(page).AuthenticTimeout();
        assertEquals(page.getString(R.string.service_invalid), message(alert()));
        // AuthenticTimeout also clears the stored SSO info. The wait then checks that sign-on runs
        // again and stores new info with a non-empty ut.
        assertNull(CacheCleaner.getSsoAuthInfo());
        AppRunner.waitUntil(() -> CacheCleaner.getSsoAuthInfo() != null && CacheCleaner.getSsoAuthInfo().getUt().length() > 0);
    }

    @Test
    public void resetWebTitleRenamesThePage() throws Exception {
        Activity page = open(points, "title", "积分");
        js(page).resetWebTitle("{\"title\":\"我的积分\"}");
        // The new title appears only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("我的积分", ((TextView) page.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void selectPhotoTakesAPhotoCropsItAndHandsItToThePageWhichCanShowIt() throws Exception {
        // The photo flow needs mounted external storage, the mediaStore() setup, and both
        // permissions granted before selectPhoto is called.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore();
        Activity page = open(points);
        shadowOf(page.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        js(page).selectPhoto("avatar");
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(ExitFromSettings.class.getName(), pick.getComponent().getClassName());
        // selectPhoto starts ExitFromSettings for a result, with extra_crop_size set to true.
        assertTrue(pick.getBooleanExtra("extra_crop_size", false));

        Activity picker = AppRunner.start(pick);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照");
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The test writes an 80 by 60 JPEG to the file named by MediaStoreStandIn.scanned, as the
        // photo the camera returned.
        try (FileOutputStream out = new FileOutputStream(MediaStoreStandIn.scanned)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are passed back to the page, as Android would
        // deliver them.
        shadowOf(page).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppRunner.waitUntil(() -> loaded(page).startsWith("javascript:usePhoto('avatar','"));
        // Splitting "javascript:usePhoto('avatar','<path>'..." on quotes gives
        // "javascript:usePhoto(", "avatar", "," and then the path at index 3.
        String saved = loaded(page).split("'")[3];
        assertTrue(new File(saved).length() > 0);

        // showPicFromHtml opens ImageViewPagerActivity with absolute_path true and the saved file
        // as the first image's url.
        js(page).showPicFromHtml(saved);
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals(ImageViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra("absolute_path", false));
        assertEquals(saved, ((List<ImageDetailEntity>) viewer.getSerializableExtra("image_data")).get(0).url);

        // A result whose filename extra is empty must end in the save-failed toast.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("filename", ""));
        AppRunner.waitUntil(() -> "图片保存失败!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void finishedWorkIsReportedToTheServerStoredAndThePageCloses() throws Exception {
        signIn("zhangwei", "teacher123");
        Activity page = open(points);
        // Work of kind 16 is reported to the server, then stored with state 1, and the page
        // closes.
        js(page).setUXinWorkFinished(16, "{\"workId\":\"w1\"}");
        AppRunner.waitUntil(page::isFinishing);
        assertEquals(1, workState("{\"workId\":\"w1\"}"));
        Activity online = open(points);
        // setOnlinWorkHaveFinished gives the same outcome as setUXinWorkFinished.
        js(online).setOnlinWorkHaveFinished("{\"workId\":\"w2\"}");
        AppRunner.waitUntil(online::isFinishing);
        assertEquals(1, workState("{\"workId\":\"w2\"}"));
    }

    @Test
    public void refusedWorkIsToldNotStoredAndThePageStaysOpen() throws Exception {
        AppManager.getInstance().logoutAccount(signIn("zhangwei", "teacher123")); // the server refuses work from no one
        Activity page = open(points);
        // Each kind (21, 16 and 18) must fail the same way: a toast, no stored row and the page
        // left open.
        for (int from : new int[]{21, 16, 18}) {
            // The toasts are cleared on each pass, so a toast from the previous kind cannot
            // satisfy this wait.
            ShadowToast.reset();
            js(page).setUXinWorkFinished(from, "{\"workId\":\"w" + from + "\"}");
            AppRunner.waitUntil(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse("kind " + from, page.isFinishing());
            assertEquals(-1, workState("{\"workId\":\"w" + from + "\"}"));
        }
    }

    /**
     * Returns the stored state for the row whose work_id is the whole JSON text passed to the
     * bridge, or -1 when there is no such row. try-with-resources closes the cursor.
     */
    private static int workState(String work) {
        try (Cursor c = DatabaseManager.db(RuntimeEnvironment.getApplication())
                .rawQuery("select state from t_work_cache where work_id = ?", new String[]{work})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void resourceByRcodeOpensWhatTheServerDescribesAndCookiesAreRead() throws Exception {
        signIn("zhangwei", "teacher123");
        Activity page = open(points);
        // A cookie set for the server URL is read back by name through the bridge.
        CookieManager.getInstance().setCookie(url("/api"), "JSESSIONID=abc123");
        assertEquals("abc123", js(page).getCookieValue("JSESSIONID"));
        // downLoadWithRcodeList accepts a JSON array or a single object. Each rcode gets a
        // different result, noted at each call.
        js(page).downLoadWithRcodeList("[{\"rsType\":\"1\",\"rcode\":\"R1001\"}]"); // a document
        Intent doc = started(page);
        assertEquals(Intent.ACTION_VIEW, doc.getAction());
        // R1001 is downloaded first and then opened with an ACTION_VIEW intent on a non-empty
        // local file.
        assertTrue(new File(doc.getData().getPath()).length() > 0);
        js(page).downLoadWithRcodeList("{\"rsType\":\"1\",\"rcode\":\"R1002\"}"); // a web page
        assertEquals(url("/download/files/lesson1.html"), started(page).getStringExtra("url"));
        js(page).downLoadWithRcodeList("{\"rsType\":\"1\",\"rcode\":\"R1003\"}"); // pictures
        // R1003 starts the image viewer with a list of pictures; the check uses the second.
        List<ImageDetailEntity> images = (List<ImageDetailEntity>) started(page).getSerializableExtra("image_data");
        assertEquals(url("/download/files/spring2.jpg"), images.get(1).url);
        js(page).downLoadWithRcodeList("{\"rsType\":\"1\",\"rcode\":\"R1004\"}"); // a video
        AppRunner.waitUntil(() -> alert() != null && alert().isShowing());
        alert().getButton(BUTTON_POSITIVE).performClick(); // 打开: streamed in the player
        assertEquals(url("/download/files/clip.mp4"), started(page).getStringExtra("path"));

        // An rcode the server does not describe ends in the load_res_faiulre_tip alert.
        js(page).downLoadWithRcodeList("{\"rsType\":\"1\",\"rcode\":\"R9999\"}");
        AppRunner.waitUntil(() -> alert() != null && alert().isShowing());
        assertEquals(page.getString(R.string.load_res_faiulre_tip), message(alert()));
    }
}
