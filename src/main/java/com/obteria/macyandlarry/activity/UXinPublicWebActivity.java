/*
 * Hosts an in-app web page on top of BaseWebActivity: createWebView puts a PBWebView into the
 * layout with a fullscreen-capable chrome client, and onCreate takes the url and title from the
 * extras or the page JSON, then loads one url or builds a tab row. A static list holds the open
 * instances in creation order, and the EventBus handlers use it so that only the top page retitles
 * itself and the pages above a given index close. The title stays fixed when it comes from an
 * extra, the JSON or a reset event; otherwise titles reported by the page replace it. Back first
 * leaves fullscreen, then, for other sites, walks the page history.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseWebActivity;
import com.obteria.macyandlarry.business.event.OpenCustomerPageEvent;
import com.obteria.macyandlarry.business.event.ResetWebTitleEvent;
import com.obteria.macyandlarry.webview.FullscreenChromeClient;
import com.vcom.common.widget.webview.PBWebView;
import com.zhijiao.lingwu.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 应用内网页. Extras: url, title, webTitle (title bar shown, default true), mType (page type),
 * isOtherApp (another site: Back walks its history first), params_json / data (page JSON with url
 * and title), and for mType 4132 pageTitles + tabArray (one page per tab).
 */
public class UXinPublicWebActivity extends BaseWebActivity {
    /** Open web pages, the first being the root (index 0) that popToIndexController counts from. */
    private static final List<UXinPublicWebActivity> pages = new ArrayList<UXinPublicWebActivity>();

    /**
     * Set in createWebView; it also takes file-chooser results and handles Back out of fullscreen,
     * and null checks cover the time before it exists.
     */
    private FullscreenChromeClient chromeClient;
    private TextView titleView;
    /**
     * True once a title comes from the extras, the JSON or a ResetWebTitleEvent; while it is true,
     * titles reported by the page are ignored.
     */
    private boolean fixedTitle;
    private boolean isOtherApp;

    @Override
    protected int getLayoutId() {
        return R.layout.act_web_public;
    }

    @Override
    protected PBWebView createWebView() {
        PBWebView wv = new PBWebView(this);
        ((FrameLayout) findViewById(R.id.web_container)).addView(wv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The chrome client's title callback is forwarded to onReceivedTitle so that the
        // fixedTitle rule also applies to titles the page reports.
        chromeClient = new FullscreenChromeClient(this, findViewById(R.id.web_content),
                (ViewGroup) findViewById(R.id.web_fullscreen), wv) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                UXinPublicWebActivity.this.onReceivedTitle(title);
            }
        };
        wv.setWebChromeClient(chromeClient);
        return wv;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added first so that this page's index in the list matches its place among the open
        // pages, which the pop-to-index event compares against.
        pages.add(this);
        Intent intent = getIntent();
        pageType = intent.getIntExtra("mType", -1);
        isOtherApp = intent.getBooleanExtra("isOtherApp", false);
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        String json = intent.getStringExtra("params_json");
        // params_json wins over data, and explicit url and title extras win over the JSON, which
        // only fills the empty ones; a parse failure is logged and leaves the extras as they were.
        if (json == null) {
            json = intent.getStringExtra("data");
        }
        if (json != null) {
            try {
                JSONObject params = new JSONObject(json);
                if (TextUtils.isEmpty(url)) {
                    url = params.optString("url");
                }
                if (TextUtils.isEmpty(title)) {
                    title = params.optString("title");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        findViewById(R.id.web_title_bar).setVisibility(
                intent.getBooleanExtra("webTitle", true) ? View.VISIBLE : View.GONE);
        titleView = (TextView) findViewById(R.id.title);
        fixedTitle = !TextUtils.isEmpty(title);
        titleView.setText(title);
        EventBus.getDefault().register(this);
        // Type 4132 ignores the url and shows tabs; for any other type, nothing loads when no url
        // was found.
        if (pageType == 4132) {
            showTabs(intent.getStringArrayExtra("pageTitles"), intent.getStringExtra("tabArray"));
        } else if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    /** One tab per title; tabArray holds each tab's url (a string or an object with "url"). */
    private void showTabs(String[] titles, String tabArray) {
        // Example: tabArray ["a.html", {"url":"b.html"}] gives a.html and b.html; invalid or null
        // JSON is caught and leaves the list empty, so no tab is added and nothing loads.
        final List<String> urls = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(tabArray);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                urls.add(item != null ? item.optString("url") : array.optString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayout tabs = (LinearLayout) findViewById(R.id.web_tabs);
        tabs.setVisibility(View.VISIBLE);
        // Tabs are made only for indexes present in both titles and urls, so extra titles or urls
        // are dropped; zero width with weight 1 gives each tab an equal share of the row.
        for (int i = 0; titles != null && i < titles.length && i < urls.size(); i++) {
            final String tabUrl = urls.get(i);
            TextView tab = new TextView(this);
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadUrl(tabUrl);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // The first tab's page loads at once, and tapping a tab loads its url into the same web
        // view.
        if (!urls.isEmpty()) {
            loadUrl(urls.get(0));
        }
    }

    @Override
    public void onReceivedTitle(String title) {
        if (!fixedTitle && titleView != null) {
            titleView.setText(title);
        }
    }

    public void onEventMainThread(ResetWebTitleEvent event) {
        // Only the last-created open page takes the new title, so the pages beneath keep theirs;
        // the title may come as JSON with a title field or as plain text, and plain text is kept
        // as it is.
        if (!pages.isEmpty() && pages.get(pages.size() - 1) == this) {
            String title = event.title;
            try {
                title = new JSONObject(event.title).optString("title", event.title);
            } catch (Exception e) {
                // the page sent the title itself
            }
            fixedTitle = true;
            titleView.setText(title);
        }
    }

    /** popToIndexController: pages above the given index close. */
    public void onEventMainThread(String index) {
        try {
            // Example: with pages at indexes 0, 1 and 2 and the event "0", pages 1 and 2 finish
            // and the root stays; a non-numeric string is logged and ignored.
            if (pages.indexOf(this) > Integer.parseInt(index.trim())) {
                finish();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(OpenCustomerPageEvent event) {
        // Every registered instance receives this event, so all open pages of this class close.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the script interface and the chrome client receive every result, and each is
        // skipped when absent.
        if (jsInterface != null) {
            jsInterface.onActivityResult(requestCode, resultCode, data);
        }
        if (chromeClient != null) {
            chromeClient.onFileChooserResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // exitCustomView returning true means a fullscreen view was closed, which uses up this
        // Back press.
        if (chromeClient != null && chromeClient.exitCustomView()) {
            return;
        }
        if (isOtherApp && webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The page unregisters and leaves the list before the superclass tears down, so events no
        // longer reach it and pop indexes stop counting it.
        EventBus.getDefault().unregister(this);
        pages.remove(this);
        if (speechInterface != null) {
            speechInterface.release();
        }
        super.onDestroy();
    }
}
