/*
 * Base for the app's plain screens: each instance registers with AppManager on create and
 * unregisters on destroy, and once content is set the title bar's back button closes the screen.
 * While a screen opened with a sessionId extra is resumed, the signed-in user's session id is set
 * to that value, and it is cleared on pause. The class tracks at most one progress dialog and one
 * alert at a time: showing a new one dismisses the old one, and onDestroy dismisses both. Many
 * methods are aliases that delegate to a single toast, progress, navigation or dialog method.
 */
package com.obteria.macyandlarry.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.VolleyErrorParser;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.zhijiao.lingwu.R;

/**
 * Base of the app's screens: registers with AppManager, wires the title bar's back button, and
 * offers the toast, progress, dialog and navigation helpers the screens share.
 */
public abstract class BaseActivity extends Activity {
    /**
     * At most one of each is tracked; the show methods replace them and the dismiss and close
     * methods set them back to null.
     */
    private ProgressDialog progressDialog;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
    }

    /** A screen opened from a notification (extra sessionId) is the current session while it is shown. */
    @Override
    protected void onResume() {
        super.onResume();
        User user = AccountHelper.getUser(this);
        // Set again on every resume, so returning to the screen restores the id that onPause
        // cleared; with no signed-in user the extra is ignored.
        if (user != null && getIntent().hasExtra("sessionId")) {
            user.setSessionId(getIntent().getStringExtra("sessionId"));
        }
    }

    @Override
    protected void onPause() {
        User user = AccountHelper.getUser(this);
        if (user != null && getIntent().hasExtra("sessionId")) {
            // Cleared before super.onPause, pairing with onResume; only screens opened with the
            // extra change the session id.
            user.setSessionId(null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before the window goes away, because a dialog still showing on a
        // destroyed activity leaks its window.
        dismissProgress();
        closeDialog();
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onContentChanged() {
        // Runs after each setContentView, so a later setContentView puts this finishing listener
        // back on any back button the new layout contains.
        super.onContentChanged();
        // The shared title bar's back button; a screen may set its own listener afterwards.
        View back = findViewById(R.id.image_btn_left);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * getContext, getActivityContext and getActivity all return this activity.
     */
    public Context getContext() {
        return this;
    }

    public Context getActivityContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both resource overloads resolve the string and show a short toast, as showMessage does for
     * text.
     */
    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToastRes(int resId) {
        showToast(getString(resId));
    }

    public void showMessage(String msg) {
        showToast(msg);
    }

    public void showProgressDialog(String title, String message) {
        // Dismissing first keeps a single progress dialog; because it cannot be cancelled, it
        // stays up until dismissProgress, an error listener or onDestroy closes it.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showProgressDialog(String message) {
        // The message-only overloads all show the dialog without a title.
        showProgressDialog(null, message);
    }

    public void showProgressMessage(String message) {
        showProgressDialog(null, message);
    }

    public void showProgress(int resId) {
        showProgressDialog(null, getString(resId));
    }

    public void showLoading(String message) {
        showProgressDialog(null, message);
    }

    public void dismissProgress() {
        // Does nothing visible when no dialog is showing, and sets the field to null either way.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void dismissProgressDialog() {
        dismissProgress();
    }

    public void dismissLoading() {
        dismissProgress();
    }

    /** Closes any progress dialog and shows the request's error as a toast. */
    public Response.ErrorListener getDefaultErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog closes first so the error toast is not left under a blocking
                // dialog, and VolleyErrorParser turns the error into the toast text.
                dismissProgress();
                showToast(new VolleyErrorParser().parse(BaseActivity.this, error));
            }
        };
    }

    public Response.ErrorListener getErrorListener() {
        return getDefaultErrorListener();
    }

    public void openActivity(Class<?> cls) {
        openActivity(cls, null);
    }

    public void openActivity(Class<?> cls, Bundle extras) {
        Intent intent = new Intent(this, cls);
        // Null extras start the screen with none; each openActivityWith variant goes through this
        // method.
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    public void openActivityWithBundle(Class<?> cls, Bundle extras) {
        openActivity(cls, extras);
    }

    public void openActivityWithExtras(Class<?> cls, Bundle extras) {
        openActivity(cls, extras);
    }

    public void openActivityWithData(Class<?> cls, Bundle extras) {
        openActivity(cls, extras);
    }

    public void showAlert(String title, String message) {
        // closeDialog keeps a single tracked alert, so a newer alert dismisses an older one still
        // on screen.
        closeDialog();
        // A null listener on OK means tapping it only dismisses the dialog.
        dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, null).show();
    }

    public void showAlertDialog(int titleRes, String message, DialogInterface.OnClickListener okListener) {
        closeDialog();
        dialog = new AlertDialog.Builder(this).setTitle(titleRes).setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, okListener).show();
    }

    /** Two-button dialog; cancelListener runs when the dialog is cancelled (back key). */
    public void showChoiceDialog(String title, String message, String positive, String negative,
                                 DialogInterface.OnClickListener positiveListener,
                                 DialogInterface.OnClickListener negativeListener,
                                 DialogInterface.OnCancelListener cancelListener) {
        closeDialog();
        dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .setOnCancelListener(cancelListener).show();
    }

    public void showConfirmDialog(String title, String message, String positive, String negative,
                                  DialogInterface.OnClickListener positiveListener,
                                  DialogInterface.OnClickListener negativeListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        showChoiceDialog(title, message, positive, negative, positiveListener, negativeListener, cancelListener);
    }

    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void hideSoftInput() {
        // Uses the focused view's window token; when no view has focus, nothing is done.
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
