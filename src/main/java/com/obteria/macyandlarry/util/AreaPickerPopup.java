/*
 * Shows a bottom popup with a scroll wheel of friends' real names and reports the chosen position
 * to a caller-supplied click listener. show rebuilds the whole popup on each call, reads the
 * current account and preselects the matching friend. The wheel's change listener and the confirm
 * handler share selectedIndex; the index reaches the caller as the confirm button's tag. dismiss
 * closes whichever popup show created last.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.zhijiao.lingwu.R;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class AreaPickerPopup {
    PopupWindow dialogWindow;
    private int selectedIndex;
    /**
     * Called from the confirm button; the caller reads the chosen index as an Integer from
     * v.getTag().
     */
    View.OnClickListener confirmListener;
    private PopupWindow popup;
    private User currentUser;
    /**
     * Matches by user id, not by object; always false when no account was found.
     */
    private boolean isCurrentUser(Friend friend){
        return currentUser != null && friend.getUserId().equals(currentUser.getUserId());
    }
    /**
     * Safe to call before show: popup stays null until then.
     */
    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    public void show(View parent, Context context, List<Friend> friends) {

        currentUser = AccountHelper.getCurrentUser(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pop_select_area, null);

        Button cancel = (Button) view.findViewById(R.id.btn_cancle);
        Button confirm = (Button) view.findViewById(R.id.btn_confirm);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The popup is closed before the caller's listener runs, so the listener may open another
        // popup.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    dismiss();
                    // The index is the friends list position, e.g. the third name gives tag 2.
                    v.setTag(selectedIndex);
                    confirmListener.onClick(v);
                }
            }
        });

        WheelView wheel = (WheelView) view.findViewById(R.id.wheel);
        wheel.setViewAdapter(new AreaWheelAdapter(context, friends));
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedIndex = newValue;
            }
        });
        // After this reset, only the wheel's change listener updates selectedIndex, including for
        // the preselection below.
        selectedIndex = 0;
        // The loop does not stop at a match, so if several friends match the current user, the
        // last one is selected.
        for (int i = 0; i < friends.size(); i++) {
            if (isCurrentUser(friends.get(i))) {
                wheel.setCurrentItem(i);
            }
        }
        popup = new PopupWindow(context);
        popup.setContentView(view);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key and touch focus while it is shown.
        popup.setFocusable(true);
        popup.setAnimationStyle(R.style.AnimBottom);

        // ARGB colour: black with alpha 0xb0, so the area behind the popup stays partly visible.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popup.setBackgroundDrawable(dw);

        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

    }

    /**
     * Holds the caller's list by reference, so changes to it show in the wheel; item count and
     * labels both come from that list.
     */
    private class AreaWheelAdapter extends AbstractWheelTextAdapter {
        private List<Friend> friends;

        protected AreaWheelAdapter(Context context, List<Friend> friends) {
            super(context, R.layout.item_area, R.id.area_name);
            this.friends = friends;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return friends.get(index).getRealName();
        }

        @Override
        public int getItemsCount() {
            return friends.size();
        }
    }
}
