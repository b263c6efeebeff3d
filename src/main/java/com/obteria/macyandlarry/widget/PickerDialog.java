/*
 * A dialog pinned to the bottom of the screen, built in code, with a centred title and three
 * buttons for camera, gallery and cancel. Each button dismisses the dialog before calling its
 * listener method, so the listener can open another screen or dialog while this one is already
 * gone.
 */
package com.obteria.macyandlarry.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Bottom dialog to take a photo, pick one from the gallery, or cancel (mode 1, the one used). */
public class PickerDialog extends Dialog {
    private final TextView titleView;

    public PickerDialog(Context context, final PickerDialogListener listener, int mode) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 12 dp in pixels, used for the outer padding and for the gap under the title.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 0, 0, pad);
        root.addView(titleView);
        root.addView(button(context, "拍照", new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                listener.onCameraClick();
            }
        }));
        root.addView(button(context, "从相册选择", new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                listener.onGalleryClick();
            }
        }));
        root.addView(button(context, "取消", new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                listener.onCancelClick();
            }
        }));
        setContentView(root);
        // Touching outside does not close the dialog; a back press still closes it, but without
        // calling the listener.
        setCanceledOnTouchOutside(false);
        // Window gravity and size are set after setContentView, which places the dialog at the
        // bottom edge, full width and as tall as its content.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private static Button button(Context context, String text, View.OnClickListener l) {
        Button b = new Button(context);
        b.setText(text);
        b.setOnClickListener(l);
        return b;
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }
}
