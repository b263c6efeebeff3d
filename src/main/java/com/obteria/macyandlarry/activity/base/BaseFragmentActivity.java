/*
 * Base for fragment-hosting screens: each instance registers with AppManager in onCreate and
 * unregisters in onDestroy, and it offers navigation and dialog helpers. Unlike BaseActivity, it
 * keeps no reference to the dialogs it shows, so they are never replaced or dismissed on destroy,
 * and it has no back-button wiring, toasts, progress dialogs or session handling.
 */
package com.obteria.macyandlarry.activity.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zhijiao.lingwu.R;

/** Base of the screens that host support fragments (BaseLazyFragment); same helpers as BaseActivity. */
public abstract class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, in the same order as BaseActivity.
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public void openActivity(Class<?> cls) {
        // Starts the screen with no extras; openActivityWithExtras skips null extras in the same
        // way.
        startActivity(new Intent(this, cls));
    }

    public void openActivityWithExtras(Class<?> cls, Bundle extras) {
        Intent intent = new Intent(this, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    public void showAlert(String title, String message) {
        // Each call builds a new, untracked dialog, so repeated calls stack alerts on top of each
        // other.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, null).show();
    }

    public void showChoiceDialog(String title, String message, String positive, String negative,
                                 DialogInterface.OnClickListener positiveListener,
                                 DialogInterface.OnClickListener negativeListener,
                                 DialogInterface.OnCancelListener cancelListener) {
        // Nothing closes this dialog when the screen is destroyed, so it depends on the user's
        // button press or cancel.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .setOnCancelListener(cancelListener).show();
    }
}
