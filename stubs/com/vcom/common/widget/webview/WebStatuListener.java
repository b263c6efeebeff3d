// Stand-in for the maker's web view library (com.vcom.common.widget.webview.WebStatuListener), which
// no registry serves: the page events that PBWebView hands to its host.
package com.vcom.common.widget.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebStatuListener {
    void onLoadResource(WebView view, String url);

    void onPageFinished(WebView view, String url);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onProgressChanged(int newProgress);

    void onReceivedTitle(String title);

    void onRecevieError(WebView view, int errorCode, String description, String failingUrl);

    boolean shouldOverrideUrlLoading(WebView view, String url);
}
