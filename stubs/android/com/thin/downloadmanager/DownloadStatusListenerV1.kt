// Stand-in for thin-downloadmanager (not served by any registry this build uses): the members this app calls.
package com.thin.downloadmanager

/** Told, on the main thread, how a download is doing. */
interface DownloadStatusListenerV1 {
    fun onDownloadComplete(downloadRequest: DownloadRequest?)

    fun onDownloadFailed(downloadRequest: DownloadRequest?, errorCode: Int, errorMessage: String?)

    fun onProgress(downloadRequest: DownloadRequest?, totalBytes: Long, downloadedBytes: Long, progress: Int)
}
