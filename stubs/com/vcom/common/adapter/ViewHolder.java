// Stand-in for the maker's com.vcom.common.adapter.ViewHolder: finds a row's child views once and keeps
// them in the row's tag.
package com.vcom.common.adapter;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {
    @SuppressWarnings("unchecked")
    public static <V extends View> V get(View convertView, int id) {
        SparseArray<View> views = (SparseArray<View>) convertView.getTag();
        if (views == null) {
            views = new SparseArray<View>();
            convertView.setTag(views);
        }
        View child = views.get(id);
        if (child == null) {
            child = convertView.findViewById(id);
            views.put(id, child);
        }
        return (V) child;
    }
}
