// Stand-in for the maker's com.vcom.common.http.listener.LocalProcessor: saves a parsed response locally
// before the response listener runs.
package com.vcom.common.http.listener;

import android.content.Context;

public interface LocalProcessor<T> {
    void save2Local(Context context, T result);
}
