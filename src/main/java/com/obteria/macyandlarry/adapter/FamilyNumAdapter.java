/*
 * Shows FamilyNumAllEntity rows, one per item, with name, mobile and remark. The screen supplies
 * and reads back the list through setItems and getItems, and getView reuses recycled rows.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obteria.macyandlarry.entity.FamilyNumAllEntity;
import com.zhijiao.lingwu.R;

import java.util.ArrayList;
import java.util.List;

/** Rows of the student card's family-number slots: label, mobile and remark. */
public class FamilyNumAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * May be set to null through setItems. getCount then reports 0, so getView is never asked for
     * a row.
     */
    private List<FamilyNumAllEntity> items = new ArrayList<FamilyNumAllEntity>();

    public FamilyNumAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<FamilyNumAllEntity> items) {
        // Keeps the caller's list itself and does not refresh. The caller must call
        // notifyDataSetChanged to show the change.
        this.items = items;
    }

    /**
     * Returns the same list the adapter renders, so edits made through it change the rows.
     */
    public List<FamilyNumAllEntity> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public FamilyNumAllEntity getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep the same layout, so only the three texts are reset.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_family_num, parent, false);
        }
        FamilyNumAllEntity item = getItem(position);
        ((TextView) convertView.findViewById(R.id.family_name)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.family_mobile)).setText(item.getParent_mobile());
        ((TextView) convertView.findViewById(R.id.family_remark)).setText(item.getRemark());
        return convertView;
    }
}
