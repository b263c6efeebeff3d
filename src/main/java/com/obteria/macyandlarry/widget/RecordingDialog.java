package com.obteria.macyandlarry.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shown while a voice message is recorded: the time recorded so far and the hint (slide up to
 * cancel; state 4: release to cancel). It takes no touches, so the hold-to-talk gesture goes on.
 */
public class RecordingDialog extends Dialog {
    private final TextView timeView;
    private final TextView hintView;
    private long startedAt;

    public RecordingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        timeView = new TextView(context);
        timeView.setTextSize(24);
        root.addView(timeView);
        hintView = new TextView(context);
        root.addView(hintView);
        setContentView(root);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void show() {
        startedAt = SystemClock.elapsedRealtime();
        setState(0);
        updateRecording();
        super.show();
    }

    /** Shows the time since show(). */
    public void updateRecording() {
        long s = (SystemClock.elapsedRealtime() - startedAt) / 1000;
        timeView.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
    }

    public void setState(int state) {
        hintView.setText(state == 4 ? "松开手指，取消发送" : "手指上滑，取消发送");
    }
}
