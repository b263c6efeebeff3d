/*
 * Receives a WidgetEvent together with its data, whose type depends on the event.
 */
package com.obteria.macyandlarry.webview.widget;

import com.obteria.macyandlarry.webview.entity.WidgetEvent;

public interface WidgetEventListener {
    void onWidgetEvent(WidgetEvent event, Object data);
}
