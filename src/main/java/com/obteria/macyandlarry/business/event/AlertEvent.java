package com.obteria.macyandlarry.business.event;

/**
 * EventBus event: an alert to show the user, with a page to open.
 */
public class AlertEvent {
    public String title;
    public String message;
    public String url;
}
