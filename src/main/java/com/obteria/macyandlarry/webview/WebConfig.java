package com.obteria.macyandlarry.webview;

/**
 * Web page settings.
 */
public class WebConfig {
    /** 页面加载超时时间(毫秒) */
    public static final long PAGE_LOAD_TIMEOUT = 30 * 1000L;
}
