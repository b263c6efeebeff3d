package com.obteria.macyandlarry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obteria.macyandlarry.activity.SignInActivity;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.webview.WebJsBridge;
import com.zhijiao.lingwu.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Opens in-app web pages the way their callers do, and reads what the page's bridge answers. */
final class WebPages {
    static String url(String path) {
        return "http://127.0.0.1:" + StandInServer.PORT + path;
    }

    /** UXinPublicWebActivity with the url and the extras given as name, value pairs. */
    static Activity open(String url, Object... extras) throws Exception {
        Bundle b = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            String k = (String) extras[i];
            if (v instanceof Integer) b.putInt(k, (Integer) v);
            else if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
            else if (v instanceof String[]) b.putStringArray(k, (String[]) v);
            else b.putString(k, (String) v);
        }
        return AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), UXinPublicWebActivity.class)
                .putExtra("url", url).putExtras(b));
    }

    static WebView web(Activity page) {
        return (WebView) ((FrameLayout) page.findViewById(R.id.web_container)).getChildAt(0);
    }

    static WebJsBridge js(Activity page) {
        return (WebJsBridge) shadowOf(web(page)).getJavascriptInterface("UXinJSInterface");
    }

    /** The last address (or javascript: call) the page's web view loaded. */
    static String loaded(Activity page) {
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Signs in on the sign-in screen as a user would and returns the screen it hands on to. */
    static Activity signIn(String account, String password) throws Exception {
        SignInActivity.domainList = null;
        Activity screen = AppRunner.launch();
        AppRunner.waitUntil(() -> SignInActivity.domainList != null);
        ((EditText) screen.findViewById(R.id.uname)).setText(account);
        ((EditText) screen.findViewById(R.id.pword)).setText(password);
        screen.findViewById(R.id.submit).performClick();
        AppRunner.waitUntil(screen::isFinishing);
        return AppRunner.follow(screen);
    }

    /** The device's media store, which a camera's file:// output goes through below targetSdk 30. */
    static void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    public static class MediaStoreStandIn extends ContentProvider {
        /** The file last handed in: where the camera writes its photo. */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        public boolean onCreate() { return true; }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }

        public String getType(Uri u) { return null; }

        public Uri insert(Uri u, ContentValues v) { return null; }

        public int delete(Uri u, String s, String[] a) { return 0; }

        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
