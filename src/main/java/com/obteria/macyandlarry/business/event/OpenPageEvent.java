package com.obteria.macyandlarry.business.event;

import android.os.Bundle;

/**
 * EventBus event: a web page is ready to open (data holds its extras) or could not be resolved
 * (message says why).
 */
public class OpenPageEvent {
    public boolean success;
    public Bundle data;
    public String message;
}
