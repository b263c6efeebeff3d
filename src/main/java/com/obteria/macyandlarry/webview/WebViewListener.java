/*
 * Callbacks that WebJsBridge uses to drive its hosting screen: loading and messages, navigation
 * and closing, reload, root url, payment results and saved images.
 */
package com.obteria.macyandlarry.webview;

public interface WebViewListener {

    /**
     * localPath receives the bridge's stored size setting, and url receives the resampled image
     * path.
     */
    void onImageSaved(String localPath, String url);

    void showErrorMessage(String message);

    void showLoading();

    void hideLoading();


    void setRootUrl(String url);

    void onWxPayFinished();

    void setNeedReload(boolean isNeedReload);

    void reload();

    void closeWebPage();

    void closeAllWebPages();

    void onPayResult(String success, String memo);

    void popToRoot();

    void openPage(String url);

    void showPageState(int stateType);

    void setCurrentEduChapter(String chapter);

    void showMessage(String message);

}
