/*
 * Shows a page's fullscreen custom view, such as HTML5 video, in a separate container while hiding
 * the normal content and setting window fullscreen flags, and undoes all of it in
 * onHideCustomView. Leaving fullscreen can come from the WebView, from exitCustomView, from
 * VideoView completion, or from an injected script that calls notifyVideoEnd through the
 * "_VideoEnabledWebView" interface; inCustomView makes repeat calls harmless. File-chooser
 * requests from onShowFileChooser and from the openFileChooser overloads all go to one
 * ImagePicker, with at most one callback pending in fileCallback. Page load progress is forwarded
 * to the PBWebView.
 */
package com.obteria.macyandlarry.webview;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.ImagePicker;
import com.obteria.macyandlarry.util.Logger;
import com.obteria.macyandlarry.widget.FileChooserCallback;
import com.vcom.common.widget.webview.PBWebView;

import java.io.File;

/**
 * @brief 全屏展示视频
 */
public class FullscreenChromeClient extends WebChromeClient implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The page's fullscreen frame while it sits in fullscreenContainer; null when no custom view
     * is shown.
     */
    private FrameLayout customViewContainer;
    private CustomViewCallback customViewCallback;
    private ViewGroup fullscreenContainer;
    private Activity activity;
    private PBWebView webView;
    private View contentView;
    private ImagePicker fileChooser;
    /**
     * Only one chooser request can be pending: while this is non-null, new requests are refused,
     * and it is cleared once a file Uri or a cancellation (null) has been delivered.
     */
    private ValueCallback<Uri> fileCallback;
    private boolean inCustomView;

    private FileChooserCallback chooserCallback = new FileChooserCallback() {
        @Override
        public void onImageSelected(String filePath) {
            Logger.info(FileUtil.getFileNameWithoutExtension(filePath));
            if (fileCallback != null && !TextUtils.isEmpty(filePath)) {
                fileCallback.onReceiveValue(Uri.fromFile(new File(filePath)));
                fileCallback = null;
            }
        }

        @Override
        public void onCancel() {
            if (fileCallback != null) {
                // Delivering null tells the WebView the request was cancelled, and clearing the
                // field lets the page ask again.
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
        }
    };

    public FullscreenChromeClient(Activity activity, View contentView,
                                  ViewGroup fullscreenContainer, PBWebView webView) {
        this.activity = activity;
        this.contentView = contentView;
        this.fullscreenContainer = fullscreenContainer;
        this.webView = webView;
        this.inCustomView = false;
        // the object the script injected in onShowCustomView calls when the page's video ends
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void notifyVideoEnd() {
                FullscreenChromeClient.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onHideCustomView();
                    }
                });
            }
        }, "_VideoEnabledWebView");
    }

    /**
     * Entering fullscreen sets FLAG_FULLSCREEN through the window attributes and adds
     * FLAG_LAYOUT_NO_LIMITS; leaving clears both.
     */
    private void setFullscreenFlag(boolean enter) {
        if (enter) {
            WindowManager.LayoutParams lp = activity.getWindow()
                    .getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(lp);
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams lp = activity.getWindow()
                    .getAttributes();
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(lp);
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * 对上传文件或照相回调处理机制
     */
    protected final void launchFileChooser() {
        // The picker is created on first use and reused. Without mounted external storage the
        // request is treated as a cancel, so the pending callback receives null.
        if (isStorageMounted()) {
            if (fileChooser == null) {
                fileChooser = new ImagePicker(activity, chooserCallback);
            }
            fileChooser.showPickerDialog();
        } else {
            chooserCallback.onCancel();
        }
    }

    public void onFileChooserResult(int requestCode, int resultCode, Intent data) {
        // The host Activity must pass its activity results here; they are forwarded only while a
        // request is pending.
        if (fileChooser != null && fileCallback != null) {
            fileChooser.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public final boolean isStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED shows a toast and returns false.
        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(activity, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        return true;
    }

    public boolean exitCustomView() {
        boolean bRet = false;
        // Returns true only when a custom view was actually closed, so the caller can tell whether
        // the action was consumed.
        if (inCustomView) {
            onHideCustomView();
            bRet = true;
        }
        return bRet;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onHideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, which leaves fullscreen.
        return false;
    }

    @Override
    public void onHideCustomView() {
        // Prevents a second hide, for example when both the page script and the WebView report the
        // end.
        if (inCustomView == false) {
            return;
        }
        fullscreenContainer.setVisibility(View.GONE);
        fullscreenContainer.removeView(customViewContainer);
        contentView.setVisibility(View.VISIBLE);
        // Tells the WebView its custom view is gone, then clears the state and the window flags.
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        inCustomView = false;
        customViewContainer = null;
        customViewCallback = null;
        setFullscreenFlag(false);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Forwards load progress to the PBWebView.
        webView.onProgressChanged(newProgress);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only FrameLayout custom views are handled; anything else is ignored and no state
        // changes.
        if (view instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) view;
            View focusedChild = frame.getFocusedChild();

            this.inCustomView = true;
            this.customViewContainer = frame;
            this.customViewCallback = callback;
            this.contentView.setVisibility(View.GONE);

            fullscreenContainer.addView(customViewContainer,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreenContainer.setVisibility(View.VISIBLE);

            // A focused VideoView gets this class as its listener, so completion ends fullscreen
            // directly; other views rely on the script below.
            if (focusedChild instanceof VideoView) {
                VideoView video = (VideoView) focusedChild;
                video.setOnPreparedListener(this);
                video.setOnCompletionListener(this);
                video.setOnErrorListener(this);
            } else {
                if (webView != null
                        && webView.getSettings().getJavaScriptEnabled()) {
                    // Runs only when JavaScript is enabled: it takes the page's first video
                    // element and adds an 'ended' listener that removes itself and calls
                    // _VideoEnabledWebView.notifyVideoEnd().
                    String js = "javascript:";
                    js += "_ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    js += "if (_ytrp_html5_video !== undefined) {";
                    {
                        js += "function _ytrp_html5_video_ended() {";
                        {
                            js += "_ytrp_html5_video.removeEventListener('ended', _ytrp_html5_video_ended);";
                            js += "_VideoEnabledWebView.notifyVideoEnd();";
                        }
                        js += "}";
                        js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    js += "}";
                    webView.loadUrl(js);
                }
            }
            setFullscreenFlag(true);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams params) {
        // Returning false while another request is pending means this one is not taken.
        if (fileCallback != null) {
            return false;
        }
        openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                // Turns the single Uri into a one-element array, or passes null on cancel.
                filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            }
        });
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "");
    }

    /**
     * acceptType is ignored, and a call made while another request is pending changes nothing.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

        if (fileCallback == null) {
            fileCallback = uploadMsg;
            launchFileChooser();
        }
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                String acceptType, String capture) {
        // capture is ignored.
        openFileChooser(uploadMsg, acceptType);
    }
}
