// Stand-in for the android-wheel library's kankan.wheel.widget.adapters.AbstractWheelTextAdapter: makes
// each wheel item from a layout whose text view shows getItemText(index).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
    private final Context context;
    private final int itemResourceId;
    private final int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /** The item's view; the returned view is the TextView that shows its text. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(itemResourceId, parent, false);
        View text = view.findViewById(itemTextResourceId);
        TextView textView = text instanceof TextView ? (TextView) text : (TextView) view;
        textView.setText(getItemText(index));
        return textView;
    }
}
