package com.obteria.macyandlarry.util;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Caches child-view lookups for a row view, so that findViewById runs once per id per view.
 */
public class ViewHolderUtils {

     /**
      * Stores a SparseArray in the view's tag, so that tag must be unused or already hold this
      * cache, or the cast throws. The result is cast unchecked to T. A null lookup result is not
      * remembered, so it is searched for again next time.
      */
     public static<T extends View> T findViewCached(View view, int id)
     {
          SparseArray<View> holder = (SparseArray<View>) view.getTag();
          if (holder == null)
          {
               holder = new SparseArray<View>();
               view.setTag(holder);
          }

          View childView = holder.get(id);
          if (childView == null)
          {
               childView = view.findViewById(id);
               holder.put(id, childView);
          }

          return (T) childView;
     }

     /**
      * Returns convertView unchanged.
      */
     public View getConvertView(final int position, View convertView, ViewGroup parent)
     {
          return convertView;
     }


}
