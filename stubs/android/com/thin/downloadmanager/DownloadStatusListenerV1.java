// Stand-in for thin-downloadmanager (not served by any registry this build uses): the members this app calls.
package com.thin.downloadmanager;

/**
 * Told, on the main thread, how a download is doing. In Java, as the library is, so that the
 * app's Kotlin listeners may declare the parameters nullable or not.
 */
public interface DownloadStatusListenerV1 {
    void onDownloadComplete(DownloadRequest downloadRequest);

    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
