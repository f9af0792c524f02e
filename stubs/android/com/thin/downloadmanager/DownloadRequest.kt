// Stand-in for thin-downloadmanager (not served by any registry this build uses): the members this app calls.
package com.thin.downloadmanager

import android.net.Uri

/** One file to fetch from [uri] into a local file; each setter returns this request for chaining. */
class DownloadRequest(internal val uri: Uri) {

    enum class Priority {
        LOW, NORMAL, HIGH
    }

    private var policy = DefaultRetryPolicy()
    private var destination: Uri? = null
    private var requestPriority = Priority.NORMAL
    private var listener: DownloadStatusListenerV1? = null

    internal val retryPolicy: DefaultRetryPolicy
        get() = policy
    internal val destinationUri: Uri?
        get() = destination
    internal val priority: Priority
        get() = requestPriority
    internal val statusListener: DownloadStatusListenerV1?
        get() = listener

    /** Set by the manager when the request is added. */
    internal var downloadId = 0

    fun setRetryPolicy(retryPolicy: DefaultRetryPolicy): DownloadRequest {
        policy = retryPolicy
        return this
    }

    /** The local file to write, as a file path URI. */
    fun setDestinationURI(destinationUri: Uri): DownloadRequest {
        destination = destinationUri
        return this
    }

    fun setPriority(priority: Priority): DownloadRequest {
        requestPriority = priority
        return this
    }

    fun setStatusListener(statusListener: DownloadStatusListenerV1): DownloadRequest {
        listener = statusListener
        return this
    }
}
