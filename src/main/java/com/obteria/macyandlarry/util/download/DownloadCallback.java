/*
 * Reports the end of a download to its caller: success, or a failure code.
 */
package com.obteria.macyandlarry.util.download;

public interface DownloadCallback {
    void onComplete();
    void onFailed(int errorCode);
}
