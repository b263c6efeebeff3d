/*
 * Tests of the in-app web page built on BaseWebActivity. They cover which URL and title it shows
 * from its extras, and how the WebViewClient callbacks show and hide the loading and error
 * dialogs. They also cover how the download listener handles documents, video and unsupported
 * files, how the video player's result reaches the page as JavaScript, the payment calls, and
 * full-screen video. Before each test clean() starts and resets StandInServer and empties the
 * resource directory. Callbacks are invoked directly on the client and listeners that Robolectric
 * recorded on the page's WebView.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obteria.macyandlarry.activity.base.BaseWebActivity;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.webview.FullscreenChromeClient;
import com.obteria.macyandlarry.widget.WebLoadingDialog;
import com.zhijiao.lingwu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import io.vov.vitamio.activity.UVideoPlayerActivity;
import standin.StandInServer;

import static android.content.DialogInterface.*;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static com.obteria.macyandlarry.WebPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The in-app web page: what it shows, its loading and error dialogs, downloads, video and payments. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private final String points = url("/points/index");

    @Before
    public void clean() {
        StandInServer.start();
        StandInServer.reset();
        FileUtil.clearDirectory(FileUtil.getResourceDir());
    }

    /**
     * The WebViewClient the page set on its WebView, as recorded by Robolectric, so page events
     * can be fired by hand.
     */
    private static WebViewClient client(Activity page) {
        return shadowOf(web(page)).getWebViewClient();
    }

    @Test
    public void pageShowsTheAddressAndTitleItsCallerPasses() throws Exception {
        Activity page = open(url("/cms/ads/1"), "title", "暑期阅读活动");
        assertEquals(url("/cms/ads/1"), loaded(page));
        assertTrue(AppRunner.texts(page).contains("暑期阅读活动"));

        // params_json supplies the URL and title. webTitle false hides the title bar. isOtherApp
        // true makes back step through the WebView's history instead of finishing.
        page = open(null, "params_json", "{\"url\":\"" + url("/order/list") + "\",\"title\":\"订单\"}",
                "webTitle", false, "isOtherApp", true);
        assertEquals(url("/order/list"), loaded(page));
        assertEquals(View.GONE, page.findViewById(R.id.web_title_bar).getVisibility());
        shadowOf(web(page)).setCanGoBack(true);
        page.onBackPressed();
        assertEquals("another site's page goes back in its history", 1, shadowOf(web(page)).getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void loadingDialogShowsUntilThePageLoadsOrTimesOut() throws Exception {
        Activity page = open(points);
        WebView web = web(page);
        // onPageStarted shows the WebLoadingDialog and onPageFinished hides it.
        client(page).onPageStarted(web, points, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebLoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        client(page).onPageFinished(web, points);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The page shows the WebView's title because no title extra was passed.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "我的积分");
        assertTrue("without a title from its caller the page shows its own", AppRunner.texts(page).contains("我的积分"));

        client(page).onPageStarted(web, points, null);
        Instrumentation pause = new Instrumentation();
        pause.callActivityOnPause(page); // the user leaves while the page loads, and it ends meanwhile
        client(page).onPageFinished(web, points);
        pause.callActivityOnResume(page);
        // A load that ends while the page is paused still leaves the dialog hidden after resume.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        client(page).onPageStarted(web, points, null);
        // The handler is read by reflection, so the test can send its timeout message at once
        // instead of waiting for the timer.
        Field timeout = BaseWebActivity.class.getDeclaredField("timeoutHandler");
        timeout.setAccessible(true);
        ((Handler) timeout.get(page)).sendEmptyMessage(1); // what the timer sends after WebConfig.PAGE_LOAD_TIMEOUT
        AppRunner.waitUntil(() -> alert() != null && alert().isShowing());
        assertEquals(page.getString(R.string.service_invalid), message(alert()));
    }

    @Test
    public void loadErrorShowsItsDialogWhoseButtonClosesThePage() throws Exception {
        Activity page = open(url("/no/such/page"));
        // Error code -2 with a network present gives service_invalid; the dialog's negative button
        // then closes the page.
        client(page).onReceivedError(web(page), -2, "not found", url("/no/such/page"));
        assertEquals(page.getString(R.string.service_invalid), message(alert()));
        alert().getButton(BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());

        page = open(points);
        // With no active network the same error shows net_invalid instead.
        shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client(page).onReceivedError(web(page), -2, "offline", points);
        assertEquals(page.getString(R.string.net_invalid), message(alert()));
    }

    @Test
    public void documentThePageOffersIsDownloadedFromTheServerAndOpened() throws Exception {
        Activity page = open(points);
        String doc = url("/download/files/lesson1.txt");
        // A text/plain download first asks in a dialog; its positive button downloads the file and
        // opens it with a VIEW intent of that type.
        shadowOf(web(page)).getDownloadListener().onDownloadStart(doc, "", "", "text/plain", 0);
        assertEquals("提示", shadowOf(alert()).getTitle().toString());
        alert().getButton(BUTTON_POSITIVE).performClick(); // 下载
        AppRunner.waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals("text/plain", view.getType());
        assertTrue(new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8").contains("春天来了"));

        // Offering the same file again opens the existing copy at the same URI and raises no new
        // dialog.
        Object asked = alert();
        shadowOf(web(page)).getDownloadListener().onDownloadStart(doc, "", "", "text/plain", 0);
        assertSame("a downloaded file opens without asking again", asked, alert());
        assertEquals(view.getData(), shadowOf(page).getNextStartedActivity().getData());

        // A .swf URL with an empty MIME type is refused with a toast.
        shadowOf(web(page)).getDownloadListener().onDownloadStart(url("/download/files/a.swf"), "", "", "", 0);
        assertEquals("不支持此种类型文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoThePageOffersPlaysInThePlayerWhichTellsThePageHowFarItGot() throws Exception {
        Activity page = open(points);
        String video = url("/download/files/clip.mp4");
        // A video/mp4 offer asks first; its positive button starts UVideoPlayerActivity with the
        // URL in the path extra.
        shadowOf(web(page)).getDownloadListener().onDownloadStart(video, "", "", "video/mp4", 0);
        alert().getButton(BUTTON_POSITIVE).performClick(); // 打开
        ShadowLooper.idleMainLooper();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(UVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video, play.getStringExtra("path"));

        Activity player = AppRunner.start(play);
        // The player's content root is a FrameLayout whose first child is the VideoView.
        FrameLayout root = (FrameLayout) ((FrameLayout) player.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf((VideoView) root.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        shadowOf(page).receiveResult(play, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        // A video played to its end reports '0' to the page. Leaving early, as below, reports
        // '-1'.
        assertEquals("javascript:onUxinVideoEnd('0')", loaded(page));

        player = AppRunner.start(play);
        player.finish(); // back, before the end
        shadowOf(page).receiveResult(play, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals("javascript:onUxinVideoEnd('-1')", loaded(page));
    }

    @Test
    public void paymentsFailBecauseTheStandInsAnswerUnpaid() throws Exception {
        Activity page = open(url("/phone/pay"));
        // The Alipay call ends in a failure toast and loads the pay portal's error page.
        js(page).toalipay("out_trade_no=1&total_fee=10");
        AppRunner.waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("http://pay.portal.example/phonepay/errors.jsp", loaded(page));
        // The WeChat Pay call ends with one reload of the page.
        js(page).towxpay("app", "partner", "prepay", "Sign=WXPay", "nonce", "1500000000");
        AppRunner.waitUntil(() -> shadowOf(web(page)).getReloadInvocations() == 1);
    }

    @Test
    public void fullScreenVideoTakesTheScreenUntilBackOrItsEnd() throws Exception {
        Activity page = open(points);
        FullscreenChromeClient chrome = (FullscreenChromeClient) shadowOf(web(page)).getWebChromeClient();
        boolean[] hidden = {false};
        // A custom view hides web_content, shows web_fullscreen and sets FLAG_FULLSCREEN on the
        // window.
        chrome.onShowCustomView(new FrameLayout(page), () -> hidden[0] = true); // the page's <video>, full screen
        assertEquals(View.VISIBLE, page.findViewById(R.id.web_fullscreen).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.web_content).getVisibility());
        assertTrue((page.getWindow().getAttributes().flags & FLAG_FULLSCREEN) != 0);
        // Back calls the custom view's hide callback, restores the content and clears the flag.
        // The page itself stays open.
        page.onBackPressed();
        assertTrue(hidden[0] && !page.isFinishing());
        assertEquals(View.VISIBLE, page.findViewById(R.id.web_content).getVisibility());
        assertEquals(0, page.getWindow().getAttributes().flags & FLAG_FULLSCREEN);

        chrome.onShowCustomView(new FrameLayout(page), () -> { });
        // Showing the custom view also injects a script that calls
        // _VideoEnabledWebView.notifyVideoEnd() when the video ends.
        assertTrue(loaded(page).contains("_VideoEnabledWebView.notifyVideoEnd()"));
        Object ended = shadowOf(web(page)).getJavascriptInterface("_VideoEnabledWebView");
        Method notify = ended.getClass().getMethod("notifyVideoEnd");
        // setAccessible lets reflection call the method even when the interface object's class is
        // not public.
        notify.setAccessible(true);
        notify.invoke(ended); // what the injected script calls when the video ends
        assertEquals(View.VISIBLE, page.findViewById(R.id.web_content).getVisibility());
    }
}
