/*
 * Exposes methods to page JavaScript through @JavascriptInterface and turns each call into native
 * work. That work includes reading domain, user, ad and cookie data, showing dialogs and loading
 * states, opening screens with Intents, submitting finished homework, starting payments and
 * picking photos. Most visible effects go through the WebViewListener passed to the constructor,
 * and many methods skip their work when the listener is null. Because JavascriptInterface methods
 * run on a WebView background thread, several calls are moved to the UI thread with runOnUiThread.
 * Photo picking takes two steps: startPhotoPicker starts a screen for a result, and the host must
 * forward onActivityResult here so the cropped image is resampled in the background.
 */
package com.obteria.macyandlarry.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obteria.macyandlarry.activity.ExitFromSettings;
import com.obteria.macyandlarry.activity.SyncLearnActivity;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.FileOpener;
import com.obteria.macyandlarry.business.ResourceOpener;
import com.obteria.macyandlarry.business.TeachingAppHelper;
import com.obteria.macyandlarry.business.event.OpenCustomerPageEvent;
import com.obteria.macyandlarry.business.event.ResetWebTitleEvent;
import com.obteria.macyandlarry.business.pay.AliPayHelper;
import com.obteria.macyandlarry.business.pay.PayResult;
import com.obteria.macyandlarry.business.pay.WxPayHelper;
import com.obteria.macyandlarry.business.user.SignOnHelper;
import com.obteria.macyandlarry.business.work.FinishWorkApi;
import com.obteria.macyandlarry.business.work.OnlineWorkApi;
import com.obteria.macyandlarry.business.work.ReviseWorkApi;
import com.obteria.macyandlarry.database.WorkCacheDao;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.WebTitleParamsEntity;
import com.obteria.macyandlarry.parser.RcodeListParser;
import com.obteria.macyandlarry.parser.WebTitleParamsParser;
import com.obteria.macyandlarry.util.AppConfig;
import com.obteria.macyandlarry.util.CookieUtil;
import com.obteria.macyandlarry.util.ImageFileUtil;
import com.obteria.macyandlarry.util.Logger;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.vcom.common.async.FixedAsyncTask;
import com.vcom.register.manager.DomainManager;
import com.vcom.model.ApiResponse;
import com.zhijiao.lingwu.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class WebJsBridge {

    /**
     * Cast to Activity by several methods, so it must be an Activity for those calls to work.
     */
    private Context context;
    private WebViewListener listener;
    private WebView webView;
    /**
     * Holds the sizeSet string from the last selectPhoto call, not a file path. saveCroppedPhoto
     * only checks that it is non-empty and passes it back through onImageSaved.
     */
    protected String photoPath;
    /**
     * Last dialog built by showAlertWithJson; while it is showing, new requests are ignored.
     */
    private AlertDialog alertDialog;
    /**
     * Set by the page through getAppClickTip and passed along on each onAppItemClick.
     */
    String appClickTip;

    public WebJsBridge(Context context, WebView webView, WebViewListener listener) {
        super();
        this.context = context;
        this.webView = webView;
        this.listener = listener;
    }

    /**
     * Shows loading, then works on the io scheduler. It fails when no size setting is stored or
     * the result has no "filename" extra, and otherwise resamples that file. The outcome arrives
     * on the main thread, and both the success and the error path hide the loading indicator.
     */
    private void saveCroppedPhoto(final Intent data) {
        listener.showLoading();

        Observable.just(photoPath).subscribeOn(Schedulers.io()).map(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                return !TextUtils.isEmpty(photoPath);
            }
        }).flatMap(new Func1<Boolean, Observable<String>>() {
            @Override
            public Observable<String> call(Boolean hasPhotoPath) {
                Observable<String> result;
                if (hasPhotoPath) {
                    // Any exception thrown here, for example when the result has no extras, is
                    // passed by RxJava to onError, so the user sees the save-failed message.
                    String filePath = (String) data.getExtras().get("filename");
                    Logger.info(filePath);
                    if (!TextUtils.isEmpty(filePath)) {
                        result = Observable.just(filePath);
                    } else {
                        result = Observable.error(new Exception("照片不存在!"));
                    }
                } else {
                    result = Observable.error(new Exception("区域信息为空!"));
                }
                return result;
            }
        }).flatMap(new Func1<String, Observable<String>>() {
            @Override
            public Observable<String> call(String filePath) {
                Observable<String> result;
                // An empty path returned by resampleImage counts as a failure.
                String rePath = ImageFileUtil.resampleImage(filePath);
                if (!TextUtils.isEmpty(rePath)) {
                    result = Observable.just(rePath);
                } else {
                    result = Observable.error(new Exception("照片重采样失败!"));
                }
                return result;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onNext(String rePath) {
                listener.hideLoading();
                // The stored size setting is passed as localPath and the resampled file path as
                // url.
                listener.onImageSaved(photoPath, rePath);
            }

            @Override
            public void onError(Throwable throwable) {
                listener.hideLoading();
                throwable.printStackTrace();
                listener.showErrorMessage("图片保存失败!");
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    @JavascriptInterface
    public String getDomainInfo() {
        // Returns the domain's url JSON, or an empty string when DomainManager has no domain.
        Domain domain = DomainManager.getInstance().getDomain(context);
        String result = "";
        if (domain != null) {
            result = domain.getUrl_json();
        }
        return result;
    }

    @JavascriptInterface
    public String getUserInfo() {
        return TeachingAppHelper.buildUserInfoJson(context);
    }

    /**
     * Forwards the text to listener.showMessage; hideAlert hides it through hideLoading.
     */
    @JavascriptInterface
    public void showAlert(String key) {
        if (listener != null) {
            listener.showMessage(key);
        }
    }

    @JavascriptInterface
    public void hideAlert() {
        if (listener != null) {
            listener.hideLoading();
        }
    }


    /**
     * Expects JSON with optional "titile" and "content" keys and a required "buttonList" array.
     * The first three entries become the negative, neutral and positive buttons in that order,
     * later entries are ignored, and every button just closes the dialog; for example, two entries
     * give a negative and a neutral button. A JSON error, including a missing buttonList, is
     * printed and no dialog is shown.
     */
    @JavascriptInterface
    public void showAlertWithJson(String data) {
        boolean isShowAlert = false;
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                isShowAlert = true;
            }
        }
        if (!isShowAlert) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

                // Uses the app's tip string when the key is absent or holds JSON null.
                if (jsonObject.has("titile") && !jsonObject.isNull("titile")) {
                    builder.setTitle(jsonObject.getString("titile"));
                } else {
                    builder.setTitle(R.string.tip);
                }

                if (jsonObject.has("content") && !jsonObject.isNull("content")) {
                    builder.setMessage(jsonObject.getString("content"));
                }

                JSONArray jsonArray = jsonObject.getJSONArray("buttonList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject b = jsonArray.getJSONObject(i);
                    switch (i) {
                        case 0:
                            builder.setNegativeButton(b.getString("btnTitle"), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                            break;
                        case 1:
                            builder.setNeutralButton(b.getString("btnTitle"), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                            break;
                        case 2:
                            builder.setPositiveButton(b.getString("btnTitle"), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                            break;
                    }
                }
                alertDialog = builder.show();
                // Taps outside the dialog leave it open.
                alertDialog.setCanceledOnTouchOutside(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @JavascriptInterface
    public void showProgress() {
        Logger.debug("JS调用showProgress'");
        if (listener != null) {
            listener.showLoading();
        }
    }

    /**
     * This overload shows the given text through showMessage instead of the plain loading
     * indicator.
     */
    @JavascriptInterface
    public void showProgress(String message) {
        Logger.debug("JS调用showProgress canshu'");
        if (listener != null) {
            listener.showMessage(message);
        }
    }

    @JavascriptInterface
    public void hideProgress() {
        Logger.debug("JS调用hideProgress'");
        if (listener != null) {
            listener.hideLoading();
        }
    }

    /**
     * Opens SyncLearnActivity with the raw data string. When closeOnCustomerPage is set, an
     * OpenCustomerPageEvent is posted before the start and this page is closed after it.
     */
    @JavascriptInterface
    public void openCustomerWebPage(String data) {
        if (AppConfig.getInstance().closeOnCustomerPage) {
            EventBus.getDefault().post(new OpenCustomerPageEvent());
        }
        Intent intent = new Intent();
        intent.setClass(context, SyncLearnActivity.class);
        intent.putExtra("data", data);
        context.startActivity(intent);
        if (AppConfig.getInstance().closeOnCustomerPage) {
            closeWebView();
        }
    }

    /**
     * Passes the tab titles, tab data JSON, right-item JSON and title to UXinPublicWebActivity
     * with mType 4132. Errors are only printed and are not reported to the page.
     */
    @JavascriptInterface
    public void openNewWebPageList(String[] jsonarraytabs, String jsonarraywebdatas, String notemodel, String title) {
        try {

            Intent intent = new Intent(context, UXinPublicWebActivity.class);
            intent.putExtra("mType", 4132);
            intent.putExtra("pageTitles", jsonarraytabs);
            intent.putExtra("tabArray", jsonarraywebdatas);
            intent.putExtra("rightItemJson", notemodel);
            intent.putExtra("title", title);
            intent.putExtra("webTitle", true);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the JSON only to check whether isNeedReloadThisPage equals "1", which marks the
     * current page for reload; a null parse result leaves the flag alone. The raw JSON is still
     * passed on with mType 4121.
     */
    @JavascriptInterface
    public void openNewProgressControllerFromJson(String jsonPrames) {
        Intent intent = new Intent(context, UXinPublicWebActivity.class);
        WebTitleParamsParser webTitleParamsParser = new WebTitleParamsParser();
        WebTitleParamsEntity rootNodeData = webTitleParamsParser.parse(jsonPrames);
        if (rootNodeData != null && "1".equals(rootNodeData.isNeedReloadThisPage)) {
            listener.setNeedReload(true);
        }
        intent.putExtra("mType", 4121);
        intent.putExtra("params_json", jsonPrames);
        context.startActivity(intent);
    }

    /**
     * The second argument is passed on unchanged as the "url" extra; nothing here decodes it.
     */
    @JavascriptInterface
    public void openNewWebPage(String title, String titleDataBase64) {
        try {
            Intent intent = new Intent(context, UXinPublicWebActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", titleDataBase64);
            intent.putExtra("mType", 4121);
            intent.putExtra("webTitle", true);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @JavascriptInterface
    public void openProgressController(String params) {
        try {
            Intent intent = new Intent(context, UXinPublicWebActivity.class);
            intent.putExtra("url", params);
            intent.putExtra("mType", 4121);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same target screen as openProgressController, with mType 4104 instead of 4121.
     */
    @JavascriptInterface
    public void openSSoController(String params) {
        try {
            Intent intent = new Intent(context, UXinPublicWebActivity.class);
            intent.putExtra("url", params);
            intent.putExtra("mType", 4104);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The size setting is kept until the picker returns; see startPhotoPicker.
     */
    @JavascriptInterface
    public void selectPhoto(String sizeSet) {
        Logger.debug("JS调用selectPhoto'");
        startPhotoPicker(sizeSet);
    }

    @JavascriptInterface
    public void showPicFromHtml(String dataPath) {
        Logger.debug("JS调用showPicFromHtml");
        // Passes the page's path to the image viewer with the fixed arguments 2 and 0.
        FileOpener.openImageViewer(context, 2, dataPath, 0);
    }



    @JavascriptInterface
    public void exchangeRootUrl(String rootUrl) {
        if (listener != null) {
            listener.setRootUrl(rootUrl);
        }
    }

    @JavascriptInterface
    public void setCurrentEduChapter(String chapter) {
        if (listener != null) {
            listener.setCurrentEduChapter(chapter);
        }
    }

    @JavascriptInterface
    public void popTheController() {
        if (listener != null) {
            listener.closeWebPage();
        }

    }

    @JavascriptInterface
    public void popToRootController() {
        if (listener != null) {
            listener.popToRoot();
        }
    }

    /**
     * Posts the index string itself on the default EventBus, where it reaches subscribers of
     * String events, and then closes this page. Nothing happens when there is no listener.
     */
    @JavascriptInterface
    public void popToIndexController(String controllerIndex) {
        if (listener != null) {
            EventBus.getDefault().post(controllerIndex);
            listener.closeWebPage();
        }
    }

    /**
     * Reports the timeout to SignOnHelper even without a listener; only page state 4 needs a
     * listener.
     */
    @JavascriptInterface
    public void AuthenticTimeout() {
        Logger.debug("JS调用AuthenticTimeout'");
        SignOnHelper signOn = new SignOnHelper(context);
        signOn.onAuthTimeout();
        if (listener != null) {
            listener.showPageState(4);
        }
    }

    @JavascriptInterface
    public void alterViewShow() {
        Logger.debug("JS调用alterViewShow'");
        if (listener != null) {
            listener.showPageState(3);
        }
    }

    /**
     * Stores a value for later use and returns nothing.
     */
    @JavascriptInterface
    public void getAppClickTip(String tip) {
        appClickTip = tip;
    }

    /**
     * Runs on the UI thread with the tip last stored by getAppClickTip, or null if the page never
     * set one.
     */
    @JavascriptInterface
    public void onAppItemClick(final String jsonString) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TeachingAppHelper.handleMessageAction(context, jsonString, appClickTip);
            }
        });
    }

    @JavascriptInterface
    public String getAppUnReadNum() {
        return TeachingAppHelper.buildAppListJson();
    }

    @JavascriptInterface
    public String getAdInfo() {
        return PrefsUtil.getString(context, "ads_content_key", "");
    }

    @JavascriptInterface
    public String getCookieValue(String key) {
        return CookieUtil.getValue(key);
    }

    /**
     * Posts the raw title JSON as a ResetWebTitleEvent; empty input posts nothing.
     */
    @JavascriptInterface
    public void resetWebTitle(String titleJsonString) {

        if (!StringUtil.isEmpty(titleJsonString)) {
            ResetWebTitleEvent e = new ResetWebTitleEvent();
            e.title = titleJsonString;
            EventBus.getDefault().post(e);
        }
    }

    /**
     * Always uses the online-work task, the same one as code 18 in setUXinWorkFinished, with the
     * string as its work id.
     */
    @JavascriptInterface
    public void setOnlinWorkHaveFinished(final String jsonStirng) {

        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new OnlineWorkTask(jsonStirng).execute(new String[0]);
            }
        });
    }

    /**
     * Picks the submit task by finishFrom: 16 uses the finish task, 18 the online task and 21 the
     * revise task, and other codes do nothing. The task is started from runOnUiThread because an
     * AsyncTask is started from the main thread.
     */
    @JavascriptInterface
    public void setUXinWorkFinished(final int finishFrom, final String finishJsonString) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (finishFrom) {
                    case 16:
                        new FinishWorkTask(finishJsonString).execute(new String[0]);
                        break;
                    case 18:
                        new OnlineWorkTask(finishJsonString).execute(new String[0]);
                        break;
                    case 21:
                        new ReviseWorkTask(finishJsonString).execute(new String[0]);
                        break;
                }
            }
        });
    }

    @JavascriptInterface
    public void closeAllWebView() {
        if (listener != null) {
            listener.closeAllWebPages();
        }
    }

    @JavascriptInterface
    public void closeWebView() {
        if (listener != null) {
            listener.closeWebPage();
        }
    }

    /**
     * Submits in the background. On the UI thread it then sets the cached work state to 1 and
     * closes the page when the submit did not throw, or shows an error otherwise.
     */
    private class ReviseWorkTask extends FixedAsyncTask {

        private String workId;

        public ReviseWorkTask(String workId) {
            super();
            this.workId = workId;
        }

        protected ApiResponse submitWork(String... args) {
            // Success is set only after submitFinished returns; if it throws, the exception is
            // printed and success is not set to true here.
            ApiResponse response = new ApiResponse();
            try {
                ReviseWorkApi revise = new ReviseWorkApi();
                revise.submitFinished(0, workId, true);
                response.setMessage("ok");
                response.setSuccess(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void showResult(ApiResponse result) {
            try {
                listener.hideLoading();
                WorkCacheDao workCache = new WorkCacheDao();
                if (result.isSuccess()) {
                    // The cache is updated before the page closes.
                    workCache.setWorkState(workId, 1);
                    listener.closeWebPage();
                } else {
                    listener.showErrorMessage("提交失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because execute is given a String[], which becomes this array;
            // submitWork ignores the array and uses workId.
            return submitWork((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading text before the background step; showResult hides it again.
            listener.showMessage(context.getResources().getString(R.string.loadingtip));
        }

    }

    /**
     * Same flow as ReviseWorkTask, but submits through FinishWorkApi.
     */
    private class FinishWorkTask extends FixedAsyncTask {

        private String workId;

        public FinishWorkTask(String workId) {
            super();
            this.workId = workId;
        }

        protected ApiResponse submitWork(String... args) {
            ApiResponse response = new ApiResponse();
            try {
                FinishWorkApi finish = new FinishWorkApi();
                finish.submitFinished(0, workId, true);
                response.setMessage("ok");
                response.setSuccess(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void showResult(ApiResponse result) {
            try {
                listener.hideLoading();
                WorkCacheDao workCache = new WorkCacheDao();
                if (result.isSuccess()) {
                    workCache.setWorkState(workId, 1);
                    listener.closeWebPage();
                } else {
                    listener.showErrorMessage("提交失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return submitWork((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.showMessage(context.getResources().getString(R.string.loadingtip));
        }

    }

    /**
     * Same flow as ReviseWorkTask, but submits through OnlineWorkApi.
     */
    private class OnlineWorkTask extends FixedAsyncTask {

        private String workId;

        public OnlineWorkTask(String workId) {
            super();
            this.workId = workId;
        }

        protected ApiResponse submitWork(String... args) {
            ApiResponse response = new ApiResponse();
            try {
                OnlineWorkApi publish = new OnlineWorkApi();
                publish.submitFinished(0, workId, true);
                response.setMessage("ok");
                response.setSuccess(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;

        }

        protected void showResult(ApiResponse result) {
            try {
                listener.hideLoading();
                WorkCacheDao workCache = new WorkCacheDao();
                if (result.isSuccess()) {
                    workCache.setWorkState(workId, 1);
                    listener.closeWebPage();
                } else {
                    listener.showErrorMessage("提交失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return submitWork((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.showMessage(context.getResources().getString(R.string.loadingtip));
        }

    }

    /**
     * Empty input is only logged. Otherwise the list is parsed and the resources are opened on the
     * UI thread.
     */
    @JavascriptInterface
    public void downLoadWithRcodeList(final String rcodeList) {
        if (TextUtils.isEmpty(rcodeList)) {
            Logger.error("downLoadWithRcodeList params is null.");
            return;
        }

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ResourceOpener resourceOpener = new ResourceOpener();
                RcodeListParser parser = new RcodeListParser();
                resourceOpener.openResource(context, parser.parse(rcodeList));
            }
        });

    }

    /**
     * The pay helper reports back through a Handler. Only message 512 is read: its obj map is
     * wrapped in a PayResult, and the status and memo go to the listener. Empty order info is
     * logged and no payment is started.
     */
    @JavascriptInterface
    public void toalipay(String orderInfo) {
        if (TextUtils.isEmpty(orderInfo)) {
            Logger.error("order info is null.");
        } else {
            new AliPayHelper(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 512:
                            PayResult result = new PayResult((Map) msg.obj);
                            if (listener != null) {
                                listener.onPayResult(result.getResultStatus(), result.getMemo());
                            }
                            break;
                        default:
                            break;
                    }
                }
            }).pay(orderInfo);
        }
    }


    @JavascriptInterface
    public void towxpay(final String appId, final String partnerId, final String prepayid, final String packageValue, final String nonceStr,
            final String timeStamp) {
        // Any message from the helper counts as finished; its content is not read.
        new WxPayHelper(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (listener != null) {
                    listener.onWxPayFinished();
                }
            }
        }).pay(appId, partnerId, prepayid, nonceStr, packageValue, timeStamp);
    }


    /**
     * Starts ExitFromSettings with extra_crop_size under request code 0, which onActivityResult
     * checks for.
     */
    protected void startPhotoPicker(String sizeSet) {

        photoPath = sizeSet;
        Intent intent = new Intent(context, ExitFromSettings.class);
        intent.putExtra("extra_crop_size", true);
        ((Activity) context).startActivityForResult(intent, 0);
    }

    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // A cancelled picker or any other request code does nothing here, unless the code is 4096.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 0) {
            saveCroppedPhoto(data);
        } else {
            // 4096: the video page reports playback progress; "0" tells the page the video was watched to the end
            if (requestCode == 4096 && data != null) {
                long playTime = data.getLongExtra("playTime", 0);
                long duration = data.getLongExtra("duration", 0);
                long currentPosition = data.getLongExtra("currentTime", 0);
                String end = "";
                // Example: duration 60000 with currentTime 60000 gives "0", and currentTime 30000
                // gives "-1". Missing extras default to 0, so a result with neither value also
                // counts as the end.
                if (currentPosition >= duration) {
                    end = "0";
                } else {
                    end = "-1";
                }
                if (webView != null) {
                    // Calls the page's onUxinVideoEnd function with the flag as a quoted string.
                    webView.loadUrl("javascript:onUxinVideoEnd('" + end + "')");
                }
            }
        }
    }
}
