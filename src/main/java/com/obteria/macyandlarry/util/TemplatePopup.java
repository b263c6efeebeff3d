/*
 * Shows a full-screen popup with a transparent background that lists TemplateContent items. show
 * builds the content view through createContentView, wraps it in a focusable PopupWindow centred
 * on the given view, and dismisses it on any touch outside the list or on the edit button. The
 * item listener is wired into the list while the view is built, so setOnItemClickListener must be
 * called before show for clicks to reach it.
 */
package com.obteria.macyandlarry.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obteria.macyandlarry.entity.TemplateContent;
import com.vcom.common.adapter.BaseListAdapter;
import com.vcom.common.adapter.ViewHolder;
import com.zhijiao.lingwu.R;

import java.util.List;

/**
 * <p>
 * 模板编辑的PopupWindow Class
 */
public class TemplatePopup {

    /**
     * Replaced on every show; dismiss acts on the most recent one and does nothing if it is absent
     * or already hidden.
     */
    private PopupWindow popupWindow;
    private AdapterView.OnItemClickListener itemClickListener;
    private BaseAdapter adapter;
    private ListView listView;
    TemplatePopup parent;
    View.OnClickListener clickListener;

    /**
     * 创建弹窗的内容视图
     *
     * @param context 上下文对象
     */
    @SuppressLint("ResourceAsColor")
    private View createContentView(Context context, List<TemplateContent> strings) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = null;

        contentView = inflater.inflate(R.layout.pop_perform_template, null);
        listView = (ListView) contentView.findViewById(R.id.lv_template);
        Button editSelfBtn = (Button) contentView.findViewById(R.id.btn_edit_self);
        // The edit button only closes the popup.
        editSelfBtn.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View arg0) {

                dismiss();


            }
        });

        listView = (ListView) contentView.findViewById(R.id.lv_template);

        // Created anew on each show; getAdapter returns null until the first show.
        adapter = new TemplateListAdapter<TemplateContent>(context, strings);


        listView.setAdapter(adapter);
        // Reads the listener as it is at this moment; a listener set later does not reach this
        // list.
        listView.setOnItemClickListener(itemClickListener);
        //让列表获取焦点
        listView.requestFocus();
        return contentView;
    }

    /**
     * Bounds are inclusive, so a touch exactly on an edge counts as inside. The view's screen
     * position is compared with the event's raw (screen) coordinates.
     */
    private boolean isTouchInside(View watchingView, MotionEvent event) {
        int[] location = new int[2];
        watchingView.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if (event.getRawX() < x || event.getRawX() > x + watchingView.getWidth()
                || event.getRawY() < y
                || event.getRawY() > y + watchingView.getHeight()) {
            return false;
        }

        return true;
    }


    /**
     * 关闭弹窗
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 弹出列表
     *
     * @param view
     * @param context
     * @param strings
     */
    public void show(View view, Context context, List<TemplateContent> strings) {
        final View contentView = createContentView(context, strings);

        // MATCH_PARENT in both directions makes the content view cover the screen, so touches
        // around the list reach its touch listener.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(
                context.getResources().getColor(R.color.transparent_background)));

        // Every touch reaching the content view is consumed. A touch outside the list's screen
        // bounds, as judged by isTouchInside, closes the popup.
        contentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                View editView = contentView.findViewById(R.id.lv_template);
                if (!isTouchInside(editView, event)) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    private class TemplateListAdapter<T> extends BaseListAdapter<T> {
        private static final int ITEM_LAYOUT_ID = R.layout.popup_listview_item;

        public TemplateListAdapter(Context context, List<T> list) {
            super(context, list);
        }


        /**
         * Inflates popup_listview_item only when no view is offered for reuse, then shows the
         * item's toString() in its text1 view.
         */
        @Override
        protected View bindView(int position, View view, ViewGroup viewGroup) {

            View convertView = view;
            if (view == null) {
                convertView = mInflater.inflate(ITEM_LAYOUT_ID, null);
            }

            TextView itemtText = (TextView) ViewHolder.get(convertView, android.R.id.text1);
            itemtText.setText(getItem(position).toString());
            return convertView;
        }

    }
}
