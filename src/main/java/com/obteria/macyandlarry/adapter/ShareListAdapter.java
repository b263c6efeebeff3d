/*
 * Fills share-popup cells from UxinShareItem objects: a drawable resource as the icon and a name
 * as the label. The caller swaps the list with setItems, and getView reuses recycled cells.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obteria.macyandlarry.entity.UxinShareItem;
import com.zhijiao.lingwu.R;

import java.util.ArrayList;
import java.util.List;

/** Grid cells of the share popup: each target's icon and name. */
public class ShareListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Replaced wholesale by setItems. A null list makes getCount return 0.
     */
    private List<UxinShareItem> items = new ArrayList<UxinShareItem>();

    public ShareListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the reference without refreshing, so callers follow this with notifyDataSetChanged.
     */
    public void setItems(List<UxinShareItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_share, parent, false);
        }
        // item.icon is passed to setImageResource, so it must be a drawable resource id.
        UxinShareItem item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.share_icon)).setImageResource(item.icon);
        ((TextView) convertView.findViewById(R.id.share_name)).setText(item.name);
        return convertView;
    }
}
