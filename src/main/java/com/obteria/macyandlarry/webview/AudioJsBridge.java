/*
 * Gives a web page's JavaScript access to voice recording, audio playback, caching, upload and
 * sharing through @JavascriptInterface methods, and answers the page by loading "javascript:"
 * snippets into the same WebView. Most script calls hop onto the Activity's UI thread before
 * touching the recorder popup, the record/score widget or a share popup. A finished recording
 * comes back through onRecordComplete, which picks an upload route from recordMode (set by
 * whichever start method opened the recorder) and passes the resulting address to the page's
 * getVoicePath. Playback shares one VoicePlayer whose listener is replaced on each play call, and
 * downloads share one AudioDownloader.
 */
package com.obteria.macyandlarry.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.file.AttachmentUploadService;
import com.obteria.macyandlarry.net.upload.MultipartUploader;
import com.obteria.macyandlarry.parser.UploadResultParser;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.UploadResultEntity;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.AudioUtil;
import com.obteria.macyandlarry.util.DisplayUtil;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.LogWriter;
import com.obteria.macyandlarry.util.Logger;
import com.obteria.macyandlarry.util.SharePopup;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.VoicePlayer;
import com.obteria.macyandlarry.util.VoiceRecordPopup;
import com.obteria.macyandlarry.util.download.AudioDownloader;
import com.obteria.macyandlarry.util.download.DownloadCallback;
import com.obteria.macyandlarry.webview.widget.RecordPopupHelper;
import com.obteria.macyandlarry.webview.widget.WidgetEventListener;
import com.obteria.macyandlarry.webview.entity.WidgetEvent;
import com.zhijiao.lingwu.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 录制音频语音功能
 */
public class AudioJsBridge implements VoiceRecordPopup.RecordListener {

    /**
     * Must be an Activity, because every UI hop casts it to one; methods that show a progress
     * dialog also cast it to BaseActivity, so any other Context fails with ClassCastException
     * there.
     */
    private Context context;
    private WebView webView;
    private VoiceRecordPopup recorder;
    private AudioDownloader audioCache;
    private VoicePlayer audioPlayer;
    /**
     * Written by startRecordVoiceWithUxinFileMan and appended as "?area=" to the upload address in
     * uploadToServer; null or empty adds no query.
     */
    private String area;// 班空间UXIN文件管理的区域id
    private static final String SERVER_HOST = "192.168.151.126";
    private static final String APP_NAME = "xfebook";
    private static final String APP_TAG = "xfebook";
    /**
     * Created on the first showAudioWidget call and reused afterwards, which is why the methods
     * that use it null-check it: before the page opens an audio view they do nothing to it.
     */
    private RecordPopupHelper scoreDialog;
    /**
     * Chooses the upload route in onRecordComplete: 0 goes to uploadToCustomer, 1 to
     * uploadToServer, and any other value uploads nothing. It is written and read only inside
     * UI-thread runnables.
     */
    private int recordMode = 0;
    private static final int REQUEST_CODE = 21;
    /**
     * Target of uploadToCustomer, stored only by startRecordWithCustomerServer; startRecordVoice
     * and audioRecordWithPause also select mode 0, so they upload to whatever value was stored
     * last, or null if none was.
     */
    private String customerServer;

    /**
     * Holds the type and url of the latest showAudioWidget call; the widget listener is built once
     * and its captured parameters would stay those of the first call, so it reads the current
     * values from here instead.
     */
    private HashMap<String, Object> openAudioParams; // 录音波形弹窗参数
    private Handler handler;

    /**
     * 录音弹窗交互模式
     */
    public static class ViewMode {
        /**
         * Passed as the mode argument of RecordPopupHelper.show; this class passes only MODE_IDLE
         * (type 1) and MODE_PLAY (type 2).
         */
        public static final int MODE_IDLE = 0;          // 闲置
        public static final int MODE_RECORD = 1;        // 录音
        public static final int MODE_PLAY = 2;          // 播放
        public static final int MODE_PAUSE = 3;         // 暂停播放
        public static final int MODE_UPLOAD = 4;        // 录音上传
    }

    /**
     * Registers itself as the recorder's RecordListener, so recording results reach
     * onRecordComplete and level updates reach onVolumeChanged; the recorder is set to mode 0 and
     * a 44100 Hz sample rate.
     */
    public AudioJsBridge(Context context, WebView webView, Handler handler) {
        this.context = context;
        this.webView = webView;
        this.handler = handler;
        this.recorder = new VoiceRecordPopup(context, this);
        recorder.setRecordMode(0);
        recorder.setSampleRate(44100);
        this.audioCache = new AudioDownloader();
        this.audioPlayer = new VoicePlayer(this.context);
        openAudioParams = new HashMap<>();
    }

    /**
     * Runs on the UI thread because both openAudioView overloads post it there. A negative
     * delayMillis keeps the helper's previous delay. Type 1 shows the widget idle with the given
     * score, type 2 shows it in play mode with score 0, and any other type only stores the
     * parameters and builds the helper without showing it.
     */
    private void showAudioWidget(final int type, final String content, final int mTimeout, final String url, final int score, final long delayMillis) {

        this.openAudioParams.put("openAudioView_type", type);
        this.openAudioParams.put("openAudioView_url", url);

        if(scoreDialog == null) {
            scoreDialog = new RecordPopupHelper(context, new WidgetEventListener() {
                @Override
                public void onWidgetEvent(WidgetEvent evt, Object data) {
                    switch (evt) {
                        case WDGE_UPLOAD_OK:
                            // The event data is a local file path; it is forwarded with the type
                            // from the most recent open, not the one in force when the listener
                            // was created.
                            sendRecordPath((String) data, (int) openAudioParams.get("openAudioView_type"));
                            break;
                        case WDGE_BEISONG:
                            // The data is an int; for example data 3 produces blurToggle('1',
                            // '3'), and the LANGDU case below sends '2' as the first argument
                            // instead.
                            evaluateJs("blurToggle('1', '" + (int) data + "')");
                            break;
                        case WDGE_LANGDU:
                            evaluateJs("blurToggle('2', '" + (int) data + "')");
                            break;
                        case WDGE_PAIHANGBANG:
                            String url = (String) openAudioParams.get("openAudioView_url");
                            if(!TextUtils.isEmpty(url)) {
                                openWebPage(url);
                            } else {
                                Toast.makeText(context, "地址为空", Toast.LENGTH_LONG).show();
                            }
                            break;
                        case WDGE_GET_DIALOGSIZE:
                            // The widget reports its height in pixels; the page receives it
                            // converted to dp.
                            int dialogHeight = (int)data;
                            evaluateJs("getWidgetHeight('" + DisplayUtil.pxToDp(context, dialogHeight) + "')");
                            break;
                    }
                }
            });
        }
        if (delayMillis >= 0) {
            scoreDialog.setDelayMillis(delayMillis);
        }
        if (1 == type) {
            scoreDialog.show(webView, ViewMode.MODE_IDLE, mTimeout, content, score);
        } else if (2 == type) {
            scoreDialog.show(webView, ViewMode.MODE_PLAY, mTimeout, content, 0);
        }
    }

    /**
     * Fire-and-forget: the snippet's result never reaches Java, and with no WebView the call is
     * silently skipped.
     */
    private void evaluateJs(String js) {
        if (webView != null) {
            webView.loadUrl("javascript:" + js);
        }
    }

    /**
     * @brief 发送录音文件本地地址
     * @param path
     * @param type 1: 录音弹窗  2:波形弹窗
     */
    private void sendRecordPath(final String path, int type) {
        if (webView != null && !TextUtils.isEmpty(path)) {
            // For example path " /a/r.amr" and type 2 produce getVoicePath('/a/r.amr', '2') after
            // trimming.
            evaluateJs("getVoicePath('" + path.trim() + "', '" + type + "')");
        } else {
            Logger.error("notifyRecordPath error!");
            LogWriter.writeLog("notifyRecordPath error!");
        }
    }

    /**
     * The player is stopped on the calling thread, while the widget's own playback is stopped on
     * the UI thread because it belongs to a view.
     */
    private void stopAll() {
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
        if (scoreDialog != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scoreDialog.stopPlayback();
                }
            });
        }
    }

    /**
     * @brief 上传录音文件后通知H5语音文件地址
     * @param url
     */
    private void notifyVoicePath(final String url) {
        if (webView != null && !TextUtils.isEmpty(url)) {
            // Sends the one-argument form of getVoicePath, unlike sendRecordPath, which also
            // passes the popup type.
            webView.loadUrl("javascript:getVoicePath('" + url.trim() + "')");
        } else {
            Logger.error("notifyRecordPath error!");
            LogWriter.writeLog("notifyRecordPath error!");
        }
    }

    /**
     * 上传语音文件
     * @param filePath
     */
    private void uploadToServer(final String filePath) {
        final BaseActivity activity = (BaseActivity) context;
        activity.showProgressDialog("正在上传...");
        AttachmentUploadService.upload(filePath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                activity.dismissProgressDialog();
                String url = AccountHelper.getAccount(context).getDomain().getUpload_url() + response;
                url += (TextUtils.isEmpty(area)) ? "" : "?area=" + area;
                notifyVoicePath(url.replace("/uxin", ""));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.dismissProgressDialog();
                Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 上传语音文件
     * @param filePath
     */
    private void uploadToCustomer(final String filePath) {
        final BaseActivity activity = (BaseActivity) context;
        activity.showProgressDialog("正在上传...");
        try {
            // The recording is sent as a multipart upload to customerServer, with the file stored
            // under the key "filename".
            File attachment = new File(filePath);
            Map<String, File> files = new ArrayMap<String, File>();
            files.put("filename", attachment);

            MultipartUploader.upload(customerServer, null, files, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    activity.dismissProgressDialog();
                    UploadResultParser parser = new UploadResultParser();
                    UploadResultEntity resultEntity = parser.parse(response);
                    // Success needs both a parsed result and issuc equal to 1; the returned
                    // filename then goes to the page unchanged, without the host prefix that
                    // uploadToServer adds.
                    if (resultEntity != null && resultEntity.issuc == 1) {
                        notifyVoicePath(resultEntity.filename);
                    } else {
                        String msg = (resultEntity != null) ? resultEntity.getMsg() : "上传失败";
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    activity.dismissProgressDialog();
                    Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while building or starting the request land here; failures
            // after that arrive through the error listener. The toast shows the message of the
            // wrapped exception.
            e.printStackTrace();
            activity.dismissProgressDialog();
            VolleyError error = new VolleyError(e);
            Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开网页
     */
    private void openWebPage(final String url) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opens the address in UXinPublicWebActivity with mType 0x1019 and webTitle
                    // false; any exception from starting it is printed and otherwise ignored.
                    Intent intent = new Intent(context,
                            UXinPublicWebActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("mType", 0x1019);
                    intent.putExtra("webTitle", false);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @brief 下载音频文件
     * @param name
     * @param url
     */
    @JavascriptInterface
    public void DownLoadAudioFile(final String name, final String url) {
        // Blank name or url only logs and returns, with no reply to the page. After the download
        // completes, the player is reset and plays the cached file at
        // FileUtil.getDownloadPath(url); name is not used past this check.
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(url)) {
            Logger.error("DownLoadAudioFile: param is missing!");
            return;
        }
        final BaseActivity activity = (BaseActivity) context;
        activity.showProgressDialog("正在加载...");
        audioCache.downloadSingleFile(context, url, new DownloadCallback() {
            @Override
            public void onComplete() {
                activity.dismissProgressDialog();
                audioPlayer.resetState();
                audioPlayer.play(FileUtil.getDownloadPath(url), null);
            }

            @Override
            public void onFailed(int errorCode) {
                activity.dismissProgressDialog();
                Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 停止播放并释放资源
     */
    public void release() {
        // Playback is stopped before the widget's popups are dismissed.
        stopAll();
        if (scoreDialog != null) {
            scoreDialog.dismissAll();
        }
    }

    /**
     * @brief 录音状态回调
     *
     * @param attach
     */
    @Override
    public void onRecordComplete(AttachDescription attach) {
        // A null attachment or one without source_url is only logged. The upload runs on the UI
        // thread because both upload routes show a progress dialog.
        if (attach != null && !(TextUtils.isEmpty(attach.source_url))) {
            final AttachDescription attachment = attach;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (recordMode) {
                        case 0: // 上传客服器
                            uploadToCustomer(attachment.source_url);
                            break;
                        case 1: // 上传U信系统
                            uploadToServer(attachment.source_url);
                            break;
                    }
                }
            });
        } else {
            Logger.error("saveRecord error!");
        }
    }

    /**
     * 开始可暂停的录音
     */
    @JavascriptInterface
    public void audioRecordWithPause() {
        if (recorder != null && webView != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same upload route as startRecordVoice (mode 0), but the recorder is opened
                    // with multi mode on.
                    recordMode = 0;
                    recorder.setMultiMode(true);
                    recorder.show();
                }
            });
        }
    }

    /**
     * 更新音量大小
     * @param volume
     */
    @Override
    public void onVolumeChanged(int volume) {
        // The volume is sent as a quoted string, e.g. 42 becomes onRecordStatus('42').
        evaluateJs("onRecordStatus('" + volume + "')");
    }

    /**
     * 缓存音频文件到本地
     * @param url
     */
    @JavascriptInterface
    public void cacheAudioFiles(final String url) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike DownLoadAudioFile, this only caches the file and reports
                // onCacheAudioStatus('0') on success or the error code on failure, without playing
                // it.
                audioCache.startDownload(context, url, new DownloadCallback() {
                    @Override
                    public void onComplete() {
                        evaluateJs("onCacheAudioStatus('0')");
                    }

                    @Override
                    public void onFailed(int errorCode) {
                        evaluateJs("onCacheAudioStatus('" + errorCode + "')");
                    }
                });
            }
        });
    }

    /**
     * 获取录音文件名称(不包含文件后缀)
     * @return 录音文件名称
     */
    @JavascriptInterface
    public String getRecordName() {
        // Returns the name of the recorder's current file and also pushes it to the page through
        // getRecordPath in a later UI-thread call, so the page gets it twice; with no recording it
        // returns "" and sends nothing.
        if (recorder != null) {
            final String path = recorder.getSourceUrl();
            if(path != null && !TextUtils.isEmpty(path)) {
                final String fileName = FileUtil.getFileNameWithoutExtension(path);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        evaluateJs("getRecordPath('" + fileName + "')");
                    }
                });
                return fileName;
            }
        }
        return "";
    }

    /**
     * 关闭语音交互弹窗
     *
     * @param type 1、幻灯片录音
     *             2、 朗读/背诵语音评分
     */
    @JavascriptInterface
    public void hideVoiceView(final int type) {
        // Has no effect until the widget has been created by openAudioView.
        if (context != null && webView != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (scoreDialog != null) {
                        scoreDialog.onCloseRequested(type);
                    }
                }
            });
        }
    }

    /**
     * 打开语音交互弹窗(涉及朗读、背诵语音评分互动)
     *
     * @param type     1、幻灯片录音
     *                 2、 朗读/背诵语音评分
     * @param content  音频文件名
     * @param mTimeout 分数弹窗显示时长
     * @param url      播放成绩页面URL
     * @param score    评分
     */
    @JavascriptInterface
    public void openAudioView(final int type, final String content, final int mTimeout, final String url, final int score) {
        // Passes a delay of 0, which replaces any delay set by an earlier six-argument call.
        if (context != null && webView != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAudioWidget(type, content, mTimeout, url, score, 0);
                }
            });
        }
    }

    /**
     * 打开语音交互弹窗(涉及朗读、背诵语音评分互动)
     *
     * @param type     1、幻灯片录音
     *                 2、 朗读/背诵语音评分
     * @param content  音频文件名
     * @param mTimeout 分数弹窗显示时长
     * @param url      播放成绩页面URL
     * @param score    评分
     * @param delayMills  延时进入录音模式时间
     */
    @JavascriptInterface
    public void openAudioView(final int type, final String content, final int mTimeout, final String url, final int score, final long delayMills) {
        // A negative delayMills leaves the delay from an earlier call in place; see
        // showAudioWidget.
        if (context != null && webView != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAudioWidget(type, content, mTimeout, url, score, delayMills);
                }
            });
        }
    }

    /**
     * 暂停播放
     */
    @JavascriptInterface
    public void pauseAudio() {
        // Pauses only when something is playing; the widget's type popup is dismissed either way.
        // Unlike most bridge methods, this one does not post to the UI thread.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
        if (scoreDialog != null) {
            scoreDialog.dismissTypePopup();
        }
    }

    /**
     * @brief 暂停录音
     */
    @JavascriptInterface
    public void pauseAudioRecord() {
        if (recorder != null && webView != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recorder.stopRecorder();
                }
            });
        }
    }

    /**
     * @brief 开始播放录音文件
     * @param url
     */
    @JavascriptInterface
    public void playAudio(final String url) {

        // Playback is reported to the page as onAudioPlayStatus('0') on completion or the error
        // code on failure.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "播放内容为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (audioPlayer.isPlaying()) {
            stopAll();
        }

        String path;
        if (url.contains("http://")) {
            path = FileUtil.getDownloadPath(url);
        } else {
            path = FileUtil.getLocalPath(url);
        }
        String backupPath = FileUtil.getRecordPath(url);

        // Fallback order: the cache or local path, then the path under the recording directory,
        // then the url itself handed straight to the player.
        if (!FileUtil.exists(path)) {
            if (FileUtil.exists(backupPath)) {
                path = backupPath;
            } else {
                path = url;
            }
        }
        // The listener is replaced on every play call, so only the latest playback reports its
        // status.
        audioPlayer.setListener(new DownloadCallback() {
            @Override
            public void onComplete() {
                evaluateJs("onAudioPlayStatus('0')");
            }

            @Override
            public void onFailed(int errorCode) {
                evaluateJs("onAudioPlayStatus('" + errorCode + "')");
            }
        });
        audioPlayer.play(path, null);
    }

    /**
     * @brief 当前播放播放从第 Time 秒开始播放
     *
     * @param url
     * @param time
     */
    @JavascriptInterface
    public void playAudioAtTime(final String url, final String time) {
        // time is in seconds as a string and is parsed as a double then converted to milliseconds:
        // "12.5" starts at 12500 ms, an empty string starts at 0, and non-numeric text throws
        // NumberFormatException.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "播放内容为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (audioPlayer.isPlaying()) {
            stopAll();
        }

        audioPlayer.setListener(new DownloadCallback() {

            @Override
            public void onComplete() {
                evaluateJs("onAudioPlayStatus('0')");
            }

            @Override
            public void onFailed(int errorCode) {
                evaluateJs("onAudioPlayStatus('" + errorCode + "')");
            }

        });
        // A file already in the download cache plays at once; otherwise it is downloaded first
        // behind a progress dialog, and the same playback steps run in the completion callback.
        if (FileUtil.isDownloaded(url)) {
            String path;
            path = FileUtil.getDownloadPath(url);

            if (webView != null) {
                // Integer division gives whole seconds, e.g. 65432 ms becomes 65, which is sent
                // unquoted as AudioHavePlayAtTime(65); with no WebView nothing plays.
                final int duration = AudioUtil.getAudioDurationMs(context, path) / 1000;
                audioPlayer.playFrom(path, null,
                        TextUtils.isEmpty(time) ? 0 : (int) (Double.parseDouble(time) * 1000));
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        evaluateJs("AudioHavePlayAtTime(" + duration + ")");
                    }
                });
            }

        } else {
            final BaseActivity activity = (BaseActivity) context;
            activity.showProgressDialog("正在加载...");
            audioCache.downloadSingleFile(context, url, new DownloadCallback() {
                @Override
                public void onComplete() {
                    activity.dismissProgressDialog();
                    String path;
                    path = FileUtil.getDownloadPath(url);

                    if (webView != null) {
                        final int duration = AudioUtil
                                .getAudioDurationMs(context, path) / 1000;
                        audioPlayer.playFrom(path, null, TextUtils.isEmpty(time) ? 0 : (int) (Double.parseDouble(time) * 1000));
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                evaluateJs("AudioHavePlayAtTime(" + duration + ")");
                            }
                        });
                    }
                }

                @Override
                public void onFailed(int errorCode) {
                    activity.dismissProgressDialog();
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * @brief 重录
     */
    @JavascriptInterface
    public void recordReset() {
        // Resets the recorder on the UI thread; it does nothing if the page has no WebView
        // attached.
        if (recorder != null && webView != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recorder.reset();
                }
            });
        }
    }

    /**
     * @brief 继续播放
     */
    @JavascriptInterface
    public void resumeAudio() {
        // Calls resume without checking the player's state, so the effect after a stop rather than
        // a pause depends on VoicePlayer.
        if (audioPlayer != null) {
            audioPlayer.resume();
        }
    }

    @JavascriptInterface
    public void sendScoreResult(float score) {
        Logger.verbose("sendScoreResult: " + score);
        // The score is dropped if the widget has not been created yet.
        if (scoreDialog != null) {
            scoreDialog.showScore(score);
        }
    }

    /**
     * @brief 开始录音
     */
    @JavascriptInterface
    public void startRecordVoice() {
        if (recorder != null && webView != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Mode 0 sends the finished recording to customerServer through
                    // uploadToCustomer.
                    recordMode = 0;
                    recorder.setMultiMode(false);
                    recorder.show();
                }
            });
        }
    }

    /**
     * @brief 开始录音(班空间)
     * @param area
     */
    @JavascriptInterface
    public void startRecordVoiceWithUxinFileMan(String area) {
        // area is stored before the null check, so it is kept even when the recorder is not shown.
        this.area = area;
        if (recorder != null && webView != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Mode 1 sends the finished recording through uploadToServer, which appends
                    // area to the returned address.
                    recordMode = 1;
                    recorder.setMultiMode(false);
                    recorder.show();
                }
            });
        }
    }

    /**
     * 开始录音(资源中心)
     * @param customerServer
     */
    @JavascriptInterface
    public void startRecordWithCustomerServer(String customerServer) {
        // Stored before the null check, so later mode-0 recordings use this server even if the
        // recorder is not shown now.
        this.customerServer = customerServer;
        if (recorder != null && webView != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordMode = 0;
                    recorder.setMultiMode(false);
                    recorder.show();
                }
            });
        }
    }

    /**
     * @brief 停止播放
     */
    @JavascriptInterface
    public void stopAudio() {
        stopAll();
    }

    /**
     * @brief 上传录音文件
     */
    @JavascriptInterface
    public void uploadAudioRecord(final String path) {
        // Only the last name segment of path is kept and resolved under the recording directory:
        // "a/b/c.amr" becomes FileUtil.getRecordPath("c.amr"). "." and ".." are refused with a
        // toast. The upload always goes to customerServer, whatever recordMode is.
        if (recorder != null && webView != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String name = (path == null) ? null : new File(path).getName();
                    if (".".equals(name) || "..".equals(name)) {
                        Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String filePath = FileUtil.getRecordPath(name);
                    uploadToCustomer(filePath);
                }
            });
        }
    }

    /**
     * 网页分享功能
     *
     * @param title   分享标题
     * @param content 分享内容
     * @param link    url分享链接
     */
    @JavascriptInterface
    public void webShare(final String title, final String content, final String link) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty link only shows an error toast; otherwise a new SharePopup is built on
                // each call and anchored to the WebView.
                if (TextUtils.isEmpty(link)) {
                    Toast.makeText(context, R.string.js_errorinfo_share,
                            Toast.LENGTH_SHORT).show();
                } else {
                    SharePopup sharePopup = new SharePopup(context);
                    sharePopup.setShareInfo(title, content, link);
                    sharePopup.showAt(webView, context);
                }
            }
        });
    }

    /**
     * 网页分享功能
     *
     * @param title     分享标题
     * @param content   分享内容
     * @param link      分享链接
     * @param url       网络图片地址
     */
    @JavascriptInterface
    public void webShare(final String title, final String content, final String link, final String url) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(link)) {
                    Toast.makeText(context, R.string.js_errorinfo_share,
                            Toast.LENGTH_SHORT).show();
                } else {
                    SharePopup sharePopup = new SharePopup(context);
                    // Same as the three-argument form, with an added image address passed to the
                    // popup.
                    sharePopup.setShareInfoWithImage(title, content, link, url);
                    sharePopup.showAt(webView, context);
                }
            }
        });
    }
}
