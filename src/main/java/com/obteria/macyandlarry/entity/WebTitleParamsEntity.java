package com.obteria.macyandlarry.entity;

/** Title-bar settings a page passes: isNeedReloadThisPage "1" reloads the page on return. */
public class WebTitleParamsEntity {
    public String title;
    public String isNeedReloadThisPage;
}
