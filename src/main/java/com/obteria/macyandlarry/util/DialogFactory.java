/*
 * The static methods build a new dialog or toast on each call. The single instance holds the one
 * progress dialog, which showProgress replaces and dismissProgress closes.
 */
package com.obteria.macyandlarry.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

/** Common dialogs: a message dialog, an error dialog, a tip toast and one shared progress dialog. */
public class DialogFactory {
    private static final DialogFactory instance = new DialogFactory();
    private ProgressDialog progressDialog;

    public static DialogFactory getInstance() {
        return instance;
    }

    public static void showDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showError(Context context, String message) {
        showDialog(context, "错误", message);
    }

    public static void showTip(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showProgress(Context context, String message) {
        // Closing any earlier progress dialog first keeps at most one open.
        dismissProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        // Not cancelable, so the back key cannot close it; only dismissProgress() does.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            try {
                // An exception from dismiss is only logged, and the field is cleared either way so
                // the next call starts fresh.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }
}
