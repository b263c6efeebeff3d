/*
 * Builds a new list dialog on every show() call from the fields set beforehand, so setTitle,
 * setCancelable and setOnItemClickListener only affect the next show. The click listener goes
 * straight to the ListView, and nothing here closes the dialog after a click; the caller calls
 * dismiss() when done. show() and dismiss() share the one dialog field, and show() first dismisses
 * any earlier dialog.
 */
package com.obteria.macyandlarry.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A titled menu dialog listing items (each shown by its toString()); the item click listener gets the
 * position, and getAdapter().getItem(position) the item. setData keeps the object the menu is about.
 */
public class ActionMenu<T> {
    private boolean cancelable = true;
    private String title;
    private AdapterView.OnItemClickListener itemClickListener;
    private Object data;
    /**
     * Replaced on every show() and null until the first one, so getAdapter() inside a click
     * listener returns the items currently listed.
     */
    private ArrayAdapter<T> adapter;
    private Dialog dialog;

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public ArrayAdapter<T> getAdapter() {
        return adapter;
    }

    public void show(View anchor, Context context, List<T> items) {
        dismiss();
        adapter = new ArrayAdapter<T>(context, android.R.layout.simple_list_item_1, items);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        if (title != null && title.length() > 0) {
            TextView titleView = new TextView(context);
            // 16 dp in pixels: at density 2.0 this is 32 px on three sides and 16 px below the
            // title.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            titleView.setPadding(pad, pad, pad, pad / 2);
            titleView.setText(title);
            root.addView(titleView);
        }
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClickListener);
        root.addView(list);
        dialog = new Dialog(context);
        // The window's own title bar is removed because the title, if any, is drawn as a TextView;
        // this call has to come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when the dialog was already hidden, so a second dismiss() does nothing.
            dialog = null;
        }
    }
}
