package com.obteria.macyandlarry.activity;

/**
 * 同步学习: the customer's web page that a page opens (openCustomerWebPage); its "data" extra is
 * the page's JSON with the url (and title) to show.
 */
public class SyncLearnActivity extends UXinPublicWebActivity {
}
