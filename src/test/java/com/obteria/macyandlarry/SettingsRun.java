package com.obteria.macyandlarry;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import com.obteria.macyandlarry.activity.base.AppManager;
import com.vcom.register.manager.DomainManager;
import com.zhijiao.lingwu.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.StandInServer;

/** Signs in through the sign-in screen and opens the settings tab, as a user would. */
final class SettingsRun {
    static final String TEACHER = "zhangwei", PARENT = "liqiang", STUDENT = "wangxiaohong";

    /** A clean server and nobody signed in (the app's own log-out path). */
    static void clean() {
        StandInServer.start();
        StandInServer.reset();
        AppManager.getInstance().logoutAccount(RuntimeEnvironment.getApplication());
    }

    /** From the launcher: signs in, passes the guide, returns MainActivity. */
    static Activity signIn(String name) throws Exception {
        final Activity signIn = AppRunner.launch();
        AppRunner.waitUntil(() -> DomainManager.getInstance().getDomain(signIn) != null);
        ((EditText) signIn.findViewById(R.id.uname)).setText(name);
        ((EditText) signIn.findViewById(R.id.pword)).setText(TEACHER.equals(name) ? "teacher123" : PARENT.equals(name) ? "parent123" : "student123");
        signIn.findViewById(R.id.submit).performClick();
        return entered(signIn);
    }

    /** Waits until the sign-in screen hands on (a parent picks the first linked account), passes the guide, returns MainActivity. */
    static Activity entered(Activity signIn) throws Exception {
        AppRunner.waitUntil(() -> signIn.isFinishing() || popup(R.id.btn_confirm) != null);
        if (!signIn.isFinishing()) {
            popup(R.id.btn_confirm).performClick();
        }
        AppRunner.waitUntil(signIn::isFinishing);
        Activity next = AppRunner.follow(signIn);
        View enter = next.findViewById(R.id.btn_enter);
        if (enter != null) {
            enter.performClick();
            next = AppRunner.follow(next);
        }
        return next;
    }

    /** Signs in and taps the settings tab. */
    static Activity settingsTab(String name) throws Exception {
        return tap(signIn(name), R.id.main_tab_settings);
    }

    /** Taps a view and returns the screen it opened. */
    static Activity tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        return AppRunner.start(opened(screen));
    }

    /** Taps a view and returns what it asked to open. */
    static Intent tapped(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return opened(screen);
    }

    static Intent opened(Activity screen) {
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("nothing opened");
        }
        return next;
    }

    /** What the stand-in server answers to a GET of path (its body text). */
    static String get(String path) throws Exception {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + StandInServer.PORT + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** A view with this id in the newest popup window shown, or null. */
    static View popup(int id) {
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = views.size() - 1; i >= 0; i--) {
            View found = views.get(i).findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }
}
