/*
 * Hosts a web view built by a subclass. It registers itself as the view's status listener, adds a
 * download listener and two JavaScript bridges, and turns page callbacks into a loading dialog, a
 * timeout and error dialogs. Each page start arms a Timer whose task posts message 1 to
 * timeoutHandler. Finishing the page, loading a .jpg or .png resource, or dismissing the loading
 * dialog cancels that timer; otherwise the handler stops loading and shows error state 3. Page
 * script reaches the activity through webViewCallback, whose methods mostly move onto the UI
 * thread through hostActivity. isPaused gates page-start and error handling, and needReload defers
 * a reload to onResume.
 */
package com.obteria.macyandlarry.activity.base;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.business.web.WebUrlBusiness;
import com.obteria.macyandlarry.util.ActivityStack;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.Logger;
import com.obteria.macyandlarry.util.NetworkStateChecker;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.webview.AudioJsBridge;
import com.obteria.macyandlarry.webview.WebConfig;
import com.obteria.macyandlarry.webview.WebJsBridge;
import com.obteria.macyandlarry.webview.WebViewListener;
import com.obteria.macyandlarry.widget.WebLoadingDialog;
import com.vcom.common.utils.NetHelper;
import com.vcom.common.widget.webview.PBWebView;
import com.vcom.common.widget.webview.WebStatuListener;
import com.zhijiao.lingwu.R;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseWebActivity extends BaseActivity implements WebStatuListener
{
    /**
     * Set from createWebView in onCreate. setupWebView and most later users null-check it.
     */
    protected PBWebView webView;

    protected abstract int getLayoutId();

    /**
     * 子类必须创建web view
     */
    protected abstract PBWebView createWebView();

    protected WebJsBridge jsInterface;

    protected AudioJsBridge speechInterface;

    /**
     * Assigned to this activity in onCreate before setupWebView. The anonymous callbacks use it to
     * reach the activity's members and its UI thread.
     */
    protected BaseWebActivity hostActivity;

    private WebLoadingDialog loadingDialog;

    private AlertDialog errorDialog;

    /**
     * Replaced with a new Timer on each unpaused page start. It is cancelled on page finish, on an
     * image resource load, in dismissLoading, on timeout and in onDestroy.
     */
    private Timer timeoutTimer;

    /**
     * True between onPause and onResume. While it is set, onPageStarted skips the loading dialog
     * and the timer, and onRecevieError shows no dialog.
     */
    private boolean isPaused;

    /**
     * 首次加载的页面地址
     */
    protected String homeUrl;

    /**
     * 当前的web页面
     */
    protected String currentUrl;

    /**
     * Created while the activity is constructed, so it is bound to that thread's Looper and
     * handleMessage runs there. Message 1 comes from the page-load TimerTask. The handler is also
     * handed to AudioJsBridge.
     */
    private Handler timeoutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 1:
                Logger.debug("定时器检测,当前ｗｅｂｖｉｅｗ加载进度:" + webView.getProgress() + "%");
                // Progress of 100% means the page completed in time and nothing happens. Below
                // that the load counts as timed out: at 62% when the timer fires, loading stops
                // and state 3 is shown.
                if (webView.getProgress() < 100)
                {
                    Logger.error("page loading timeout!");
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                    // While the activity is finishing no dialog is shown, and the early return
                    // skips super.handleMessage.
                    if (!isFinishing())
                    {
                        webView.stopLoading();
                        showErrorDialog(3);
                    }
                    else
                    {
                        return;
                    }
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Set by page script through setNeedReload. onResume reloads the current page once and then
     * clears it.
     */
    private boolean needReload = false;

    /**
     * Only 4121 and 4132 make popToRoot do anything; the default -1 matches neither.
     */
    public int pageType = -1;

    /**
     * 实现Web页面回调，更新页面状态
     */
    private WebViewListener webViewCallback = new WebViewListener()
    {

        @Override
        public void showErrorMessage(String message)
        {
            // Forwards straight to showToast without switching threads, unlike most callbacks
            // here.
            showToast(message);
        };

        @Override
        public void popToRoot()
        {
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // For 4121, every stacked activity is finished and a new UXinPublicWebActivity
                    // opens on the URL that WebUrlBusiness builds for 4121. For 4132 the home URL
                    // is reloaded in place.
                    if (pageType == 4121)
                    {
                        ActivityStack.getInstance().finishAll();
                        String url = new WebUrlBusiness().getUrl(getActivityContext(),
                                4121);
                        Intent intent = new Intent(hostActivity,
                                UXinPublicWebActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("mType", 4121);
                        startActivity(intent);
                    }
                    else if (pageType == 4132)
                    {
                        reload();
                    }
                }
            });
        }

        @Override
        public void openPage(final String url)
        {
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A null or empty url falls back to homeUrl, and the new page is always opened
                    // with type 4121.
                    String pageUrl = TextUtils.isEmpty(url) ? homeUrl : url;
                    Intent intent = new Intent(hostActivity,
                            UXinPublicWebActivity.class);
                    intent.putExtra("url", pageUrl);
                    intent.putExtra("mType", 4121);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void showLoading()
        {
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hostActivity.showLoading();
                }
            });
        }

        @Override
        public void hideLoading()
        {
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hostActivity.dismissLoading();
                }
            });
        }

        @Override
        public void setRootUrl(final String url)
        {
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Stacked activities are finished first. openPage then posts its own Runnable,
                    // so the new page starts on a later pass of the UI thread.
                    ActivityStack.getInstance().finishAll();
                    openPage(url);
                }
            });
        }

        @Override
        public void reload()
        {
            // Goes through loadUrl, so it does nothing while webView is null and loads the first
            // URL recorded, not the current one.
            loadUrl(homeUrl);
        }

        @Override
        public void showPageState(final int state)
        {
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showErrorDialog(state);
                }
            });
        }

        @Override
        public void closeAllWebPages()
        {
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ActivityStack.getInstance().finishAll();
                }
            });
        }

        @Override
        public void closeWebPage()
        {
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hostActivity.finish();
                }
            });
        }

        @Override
        public void showMessage(final String url)
        {
            hostActivity.runOnUiThread(new Runnable()
            {

                public void run()
                {
                    // Routes to the overridable onUrlLoading hook, which by default only shows the
                    // loading dialog.
                    hostActivity.onUrlLoading(url);
                }
            });
        }

        @Override
        public void setNeedReload(boolean needReload)
        {
            // Only records the flag; the reload itself happens in onResume.
            hostActivity.needReload = needReload;
        }

        @Override
        public void setCurrentEduChapter(final String chapterJson)
        {
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent intent = new Intent();
                    intent.putExtra("chapterJson", chapterJson);
                    // Hands the chapter JSON back to the calling activity with result code 5, then
                    // closes this page.
                    setResult(5, intent);
                    finish();
                }
            });
        }

        @Override
        public void onPayResult(final String code, final String desc)
        {
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.verbose("onAliPayResult: " + code + " : " + desc);
                    // Only the exact code string compared here counts as success. Any other value,
                    // including null, takes the failure branch and loads the error page.
                    if (TextUtils.equals(code, "9000"))
                    {
                        Toast.makeText(hostActivity, "支付成功", Toast.LENGTH_SHORT)
                                .show();
                        loadUrl("http://pay.portal.example/phonepay/success.jsp");
                    }
                    else
                    {
                        Toast.makeText(hostActivity, "支付失败", Toast.LENGTH_SHORT)
                                .show();
                        loadUrl("http://pay.portal.example/phonepay/errors.jsp");
                    }
                }
            });
        }

        @Override
        public void onWxPayFinished()
        {
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Reloads the page currently shown, unlike reload(), which goes back to
                    // homeUrl.
                    webView.reload();
                }
            });
        }

        @Override
        public void onImageSaved(String localPath, String url)
        {
            if (webView != null)
            {
                // Both values are escaped so that quotes, backslashes or line breaks in a path or
                // URL cannot end the single-quoted JS literals early.
                webView.loadUrl("javascript:usePhoto('" + escapeJsString(localPath) + "','"
                        + escapeJsString(url) + "')");
            }
        }
    };

    /**
     * 转义后放入 JS 单引号字符串中
     */
    private static String escapeJsString(String value)
    {
        if (value == null)
        {
            // A null stays null, and the string concatenation above then writes the text null into
            // the script.
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not escaped a second time; for example a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public void loadUrl(String url)
    {
        if (webView != null)
        {
            // Only a URL loaded while homeUrl is empty becomes the home URL. loadUrl("a") followed
            // by loadUrl("b") leaves homeUrl at "a". Nothing is recorded while webView is null.
            if (TextUtils.isEmpty(homeUrl))
            {
                homeUrl = url;
            }
            webView.loadUrl(url);
        }
    }

    /**
     * 默认显示加载框
     * @param url
     */
    protected void onUrlLoading(String url)
    {
        // Called from the showMessage callback. Subclasses may override it to react to a
        // page-reported URL in another way.
        showLoading();
    }

    /**
     * 初始化WebView
     */
    protected void setupWebView(PBWebView wv)
    {
        // A null view gets no listeners and no bridges, so jsInterface and speechInterface stay
        // null.
        if (wv != null)
        {
            wv.setStatusListener(this);
            wv.setDownloadListener(new DownloadListener()
            {
                @Override
                public void onDownloadStart(String url, String userAgent,
                        String contentDisposition, String mimetype,
                        long contentLength)
                {
                    if (url != null && url.startsWith("http://"))
                    {
                        downloadFile(hostActivity, url);
                    }
                }
            });
            // Setup javascirpt interface
            jsInterface = new WebJsBridge(this, wv, webViewCallback);
            // Page script uses this name as a global, and onDestroy removes the bridge by the same
            // name.
            wv.addJavascriptInterface(jsInterface, "UXinJSInterface");
            speechInterface = new AudioJsBridge(this, wv, timeoutHandler);
            wv.addJavascriptInterface(speechInterface,
                    "UXinJSInterfaceSpeech");
        }
    }

    /**
     * Shared by both download branches, so a second request while the prompt is showing is
     * absorbed instead of stacking dialogs.
     */
    private AlertDialog downloadDialog = null;

    /**
     * Returns true when the URL was handled here. That means an office or audio/video file opened
     * from its local copy, a download prompt shown or already showing, or a Flash type refused
     * with a toast. Other types and any exception return false.
     */
    protected boolean downloadFile(final Context context, final String url)
    {
        try
        {
            String fileType = StringUtil
                    .getFileType(url);
            if (FileOpener.isOfficeDocument(fileType))
            {
                if (FileUtil.isFileExist(FileUtil
                        .getLocalPath(url)))
                {
                    FileOpener.openFile(context, FileUtil.getLocalFile(url),
                            fileType);
                    return true;
                }
                else
                {
                    if (downloadDialog != null && downloadDialog.isShowing())
                    {
                        return true;
                    }

                    int messageRes = R.string.hint_download_wifi;
                    // A Wi-Fi connection selects the plain download hint; any other network state
                    // selects the not-Wi-Fi hint.
                    if (!NetworkStateChecker.getInstance().isWifiConnected(
                            context))
                    {
                        messageRes = R.string.hint_download_not_wifi;
                    }

                    downloadDialog = new AlertDialog.Builder(this).setTitle(
                            "提示")
                            .setMessage(messageRes)
                            .setPositiveButton("下载",
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which)
                                        {
                                            dialog.dismiss();
                                            FileOpener.downloadAndOpen(context,
                                                    url);
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    }).show();
                    return true;
                }
            }
            else if (FileOpener.isAudioOrVideo(fileType))
            {
                if (FileUtil.isFileExist(FileUtil
                        .getLocalPath(url)))
                {
                    // An existing local copy is played from its file URI, with the remote url
                    // passed along.
                    FileOpener.openVideoPlayer(
                            context,
                            FileUtil.getFileUri(FileUtil
                                    .getLocalPath(url)),
                            url);
                    return true;
                }
                else
                {
                    if (downloadDialog != null && downloadDialog.isShowing())
                    {
                        return true;
                    }

                    int messageRes = R.string.hint_download_wifi;
                    if (!NetworkStateChecker.getInstance().isWifiConnected(
                            context))
                    {
                        messageRes = R.string.hint_download_not_wifi;
                    }

                    downloadDialog = new AlertDialog.Builder(this).setTitle(
                            "提示")
                            .setMessage(messageRes)
                            .setPositiveButton("打开",
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                            FileOpener
                                                    .openVideoPlayer(
                                                            context,
                                                            FileUtil
                                                                    .getFileUri(FileUtil
                                                                            .getLocalPath(url)),
                                                            url);
                                        }
                                    })
                            .setNeutralButton("下载",
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which)
                                        {
                                            dialog.dismiss();
                                            FileOpener.downloadAndOpen(context,
                                                    url);
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    }).show();
                    return true;
                }
            }
            else if (FileOpener.isFlash(fileType))
            {
                // Returns true so the caller treats the link as handled even though nothing is
                // opened.
                showToast("不支持此种类型文件");
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logException(e);
        }

        return false;
    }

    protected boolean shouldShowLoading()
    {
        return false;
    }

    /**
     * 显示加载框
     */
    protected void showLoading()
    {
        // A dialog already held is left as it is, so repeated calls do not stack dialogs.
        // dismissLoading nulls the field, so the next call creates a new dialog.
        if (loadingDialog == null)
        {
            loadingDialog = new WebLoadingDialog(
                    this, R.style.web_loading_dialog);
            loadingDialog.show();
        }
    }

    /**
     * 显示对应状态的提示框
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void showErrorDialog(int errorState)
    {
        hideSoftInput();
        // Skipped while an error dialog is already showing, so repeated errors during one load
        // produce a single dialog.
        if (errorDialog == null || !errorDialog.isShowing())
        {
            String errorString = "";
            // State 1 uses R.string.net_invalid; states 2, 3 and 4 share R.string.service_invalid.
            // State 3 is the one the timeout handler passes.
            switch (errorState)
            {
            case 1:
                errorString = getString(R.string.net_invalid);
                break;
            case 2:
                errorString = getString(R.string.service_invalid);
                break;
            case 3:
                errorString = getString(R.string.service_invalid);
                break;
            case 4:
                errorString = getString(R.string.service_invalid);
                break;
            default:
                break;
            }

            errorDialog = new AlertDialog.Builder(
                    this,
                    AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.welcom_tip)
                    .setMessage(errorString)
                    .setNegativeButton("返回",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which)
                                {
                                    dialog.dismiss();
                                    // Tapping the button finishes the whole activity, not just the
                                    // dialog.
                                    finish();
                                }
                            }).show();
            // Touches outside the dialog cannot dismiss it.
            errorDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * 如果子类不希望页面加载结束的时候关闭加载框，则可以定义该方法返回true.
     */
    protected boolean keepLoadingOnPageEnd()
    {
        return false;
    }

    public void dismissLoading()
    {
        // The timer is cancelled here as well, so hiding the loading dialog also ends the
        // page-load timeout. The field keeps the cancelled Timer until onPageStarted replaces it.
        super.dismissLoading();
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (timeoutTimer != null)
        {
            // 关闭定时器
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
    }

    protected void stopAudio()
    {
        if (speechInterface != null)
        {
            speechInterface.stopAudio();
        }
    }

    protected void pauseAudio()
    {
        if (speechInterface != null)
        {
            speechInterface.pauseAudio();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The order matters: hostActivity must be set before setupWebView builds listeners that
        // use it, and the layout is set before the subclass creates its web view.
        hostActivity = this;
        // Registers with ActivityStack so that finishAll from page callbacks reaches this
        // activity; onDestroy removes it.
        ActivityStack.getInstance().addActivity(this);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(getLayoutId());
        webView = createWebView();
        setupWebView(webView);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onDestroy()
    {
        // Audio is stopped and the timer cancelled before teardown, so the timer posts no new
        // timeout message after destruction.
        stopAudio();
        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
        }
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
        if (webView != null)
        {
            // Removes the two bridges registered in setupWebView, by the same names.
            webView.removeJavascriptInterface("UXinJSInterface");
            webView.removeJavascriptInterface("UXinJSInterfaceSpeech");
        }
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
        // Any resource URL containing .jpg or .png after its first character counts as the page
        // rendering. For img/a.png the index is 5, which is greater than 0, so loading is
        // dismissed and the timeout cancelled.
        if (url.indexOf(".jpg") > 0 || url.indexOf(".png") > 0)
        {
            if (!keepLoadingOnPageEnd())
            {
                dismissLoading();
            }
            if (timeoutTimer != null)
            {
                // 关闭定时器
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // Also while paused: a page that ends in the background leaves no loading dialog behind.
        if (!keepLoadingOnPageEnd())
        {
            dismissLoading();
        }
        // Cancelling here means a page that finishes before the delay never reaches the timeout
        // handler.
        if (timeoutTimer != null)
        {
            // 关闭定时器
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        // If keepLoadingOnPageEnd returns true, both dismissals are skipped and the dialog stays
        // until something else dismisses it.
        if (loadingDialog != null && !keepLoadingOnPageEnd())
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        Logger.info("onPageStarted->url: " + url);
        // While paused, a page start neither shows the dialog nor arms a new timeout.
        if (!isPaused)
        {
            stopAudio();
            // The loading dialog is shown only when there is no web view, or when the web view
            // shows no progress bar of its own.
            if (webView == null || !webView.isShowProgressBar())
            {
                showLoading();
            }
            // 页面开始加载的时候，开定时器计时
            if (timeoutTimer != null)
            {
                // 关闭定时器
                timeoutTimer.cancel();
                // Cancelling the previous timer first keeps only one timeout pending, and each
                // page start restarts the count.
                timeoutTimer.purge();
            }
            timeoutTimer = new Timer();
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    // The TimerTask runs on the Timer's own thread, so it only posts message 1 and
                    // leaves the progress check and the dialog to the handler.
                    Message msg = new Message();
                    msg.what = 1;
                    timeoutHandler.sendMessage(msg);
                }
            };
            // 以防万一，加载的时候开启定时器，一定时间还未结束，做超时处理
            timeoutTimer.schedule(task, WebConfig.PAGE_LOAD_TIMEOUT);
        }
    }

    @Override
    public void onProgressChanged(int newProgress)
    {
    }

    @Override
    public void onReceivedTitle(String title)
    {
    }

    @Override
    public void onRecevieError(WebView view, int errorCode, String description,
            String failingUrl)
    {
        Logger.error("error code: " + Integer.toString(errorCode) + "| Info: "
                + description);
        if (!isPaused)
        {
            hideSoftInput();
            // With a network available the failure is treated as a server problem (state 2);
            // without one it is treated as a network problem (state 1).
            if (NetHelper.isNetworkAvailable(getActivityContext()))
            {
                // 普通的错误，是服务器的问题
                showErrorDialog(2);
            }
            else
            {
                showErrorDialog(1);
            }

            // 这里是webview返回的错误，用一个简单的原生提示给用户
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning false lets the WebView load every link itself.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onPause()
    {
        hideSoftInput();
        super.onPause();
        if (webView != null)
        {
            // The web view and the bridge audio pause together with the activity. isPaused then
            // suppresses page-start and error handling until onResume.
            webView.onPause();
        }
        pauseAudio();
        isPaused = true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onResume()
    {
        super.onResume();

        if (webView != null)
        {
            webView.onResume();
        }
        // Audio resumes through the bridge before isPaused is cleared, mirroring onPause.
        resumeAudio();
        isPaused = false;
        // A reload requested by the page runs once here, after the web view has resumed, and then
        // the flag is cleared.
        if (needReload && webView != null)
        {
            webView.reload();
            needReload = false;
        }
    }

    protected void resumeAudio()
    {
        if (speechInterface != null)
        {
            speechInterface.resumeAudio();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // currentUrl replaces the intent's url extra only when the intent already has extras.
        // After that, all intent extras are copied into outState before the framework saves its
        // own state.
        if (!TextUtils.isEmpty(currentUrl))
        {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                getIntent().putExtra("url", currentUrl);
            }
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            outState.putAll(bundle);
        }
        super.onSaveInstanceState(outState);
    }
}
