/*
 * A dialog without a title bar, holding a centred spinner above a loading text and styled by the
 * theme passed in.
 */
package com.obteria.macyandlarry.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Spinner shown while a web page loads. */
public class WebLoadingDialog extends Dialog {
    public WebLoadingDialog(Context context, int themeResId) {
        // The theme is applied through the Dialog constructor, before the content view is built.
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("加载中...");
        root.addView(text);
        setContentView(root);
    }
}
