// Stand-in for the maker's web view library (com.vcom.common.widget.webview.PBWebView), which no
// registry serves: a WebView with JavaScript on that hands its WebViewClient and WebChromeClient
// events to a WebStatuListener.
package com.vcom.common.widget.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PBWebView extends WebView {
    private WebStatuListener statusListener;

    @SuppressLint("SetJavaScriptEnabled")
    public PBWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (statusListener != null) {
                    statusListener.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (statusListener != null) {
                    statusListener.onPageFinished(view, url);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (statusListener != null) {
                    statusListener.onLoadResource(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (statusListener != null) {
                    statusListener.onRecevieError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return statusListener != null && statusListener.shouldOverrideUrlLoading(view, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                PBWebView.this.onProgressChanged(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (statusListener != null) {
                    statusListener.onReceivedTitle(title);
                }
            }
        });
    }

    public void setStatusListener(WebStatuListener listener) {
        this.statusListener = listener;
    }

    /** This web view draws no progress bar of its own, so its host shows a loading dialog. */
    public boolean isShowProgressBar() {
        return false;
    }

    /** Page progress; a chrome client set in place of this view's own one forwards it here. */
    public void onProgressChanged(int newProgress) {
        if (statusListener != null) {
            statusListener.onProgressChanged(newProgress);
        }
    }
}
