package com.obteria.macyandlarry.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils
{
    /**
     * Sets the height so every row shows at once: the row heights plus dividers between rows, e.g.
     * 3 rows of 50 px with 1 px dividers give 152 px, and no rows give 0. Nothing changes when the
     * adapter is null.
     */
    public static void setListViewHeight(ListView listView)
    {
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null)
        {
            int totalHeight = 0;
            for (int i = 0; i < adapter.getCount(); i++)
            {
                View listItem = adapter.getView(i, null, listView);
                // measure(0, 0) is UNSPECIFIED in both axes, so each row reports its natural
                // height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }
}
