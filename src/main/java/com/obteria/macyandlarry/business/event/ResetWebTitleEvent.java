package com.obteria.macyandlarry.business.event;

/**
 * EventBus event: a page asks to change the title bar (title is the page's JSON).
 */
public class ResetWebTitleEvent {
    public String title;
}
