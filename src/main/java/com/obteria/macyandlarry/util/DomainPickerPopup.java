/*
 * Each show() inflates a new layout and creates a new PopupWindow anchored to the bottom of the
 * parent's window. The wheel's adapter reads names and count straight from the given list. A
 * change listener copies the wheel's current row into selectedIndex, and the confirm button hands
 * that index to the listener as the view's tag. Cancel only closes the popup.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obteria.macyandlarry.entity.Domain;
import com.zhijiao.lingwu.R;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Bottom popup with a wheel listing the area domains by name. On confirm, the chosen index is
 * passed as the Integer tag of the clicked button.
 */
public class DomainPickerPopup {
    private int selectedIndex;
    private View.OnClickListener confirmListener;
    private PopupWindow popup;

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    /**
     * The list is not copied, so it must not change while the popup is open; on confirm with the
     * third area chosen, the tag is Integer 2.
     */
    public void show(View parent, Context context, final List<Domain> domains) {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_select_area, null);
        view.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, confirm neither closes the popup nor reports anything.
                if (confirmListener != null) {
                    dismiss();
                    // Autoboxed to Integer, so the listener reads it with (Integer) v.getTag().
                    v.setTag(selectedIndex);
                    confirmListener.onClick(v);
                }
            }
        });

        WheelView wheel = (WheelView) view.findViewById(R.id.wheel);
        wheel.setViewAdapter(new AbstractWheelTextAdapter(context, R.layout.item_area, R.id.area_name) {
            @Override
            protected CharSequence getItemText(int index) {
                return domains.get(index).getAreaName();
            }

            @Override
            public int getItemsCount() {
                return domains.size();
            }
        });
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedIndex = newValue;
            }
        });
        // Reset because the field may still hold a row picked in an earlier popup while the new
        // wheel starts at row 0; until the user scrolls, confirm reports 0.
        selectedIndex = 0; // a new wheel shows its first row

        popup = new PopupWindow(context);
        popup.setContentView(view);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setAnimationStyle(R.style.AnimBottom);
        popup.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
