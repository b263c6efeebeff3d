// Stand-in for the android-wheel library's kankan.wheel.widget.WheelView: a scrolling wheel of the
// adapter's item texts (built on the platform's NumberPicker) that tells its changing listeners when the
// current item changes.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends NumberPicker {
    private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setWrapSelectorWheel(false);
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                notifyChanged(oldVal, newVal);
            }
        });
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        int count = adapter.getItemsCount();
        String[] texts = new String[Math.max(1, count)];
        texts[0] = "";
        for (int i = 0; i < count; i++) {
            View item = adapter.getItem(i, null, this);
            texts[i] = item instanceof TextView ? String.valueOf(((TextView) item).getText()) : "";
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(texts.length - 1);
        setDisplayedValues(texts);
        // A new adapter moves the wheel to its first item, unannounced; android-wheel keeps the
        // current item.
        setValue(0);
        setWrapSelectorWheel(false);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        listeners.add(listener);
    }

    public void setCurrentItem(int index) {
        int old = getValue();
        // An out-of-range index is clamped to the nearest end; android-wheel ignores it unless
        // cyclic.
        setValue(index);
        if (getValue() != old) {
            notifyChanged(old, getValue());
        }
    }

    private void notifyChanged(int oldValue, int newValue) {
        for (OnWheelChangedListener l : listeners) {
            l.onChanged(this, oldValue, newValue);
        }
    }
}
