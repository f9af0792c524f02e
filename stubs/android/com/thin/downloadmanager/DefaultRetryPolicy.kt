// Stand-in for thin-downloadmanager (not served by any registry this build uses): the members this app calls.
package com.thin.downloadmanager

/**
 * Connect and read timeout of a download, and how often a failed transfer is tried again; each
 * retry lengthens the timeout by the backoff multiplier.
 */
class DefaultRetryPolicy {
    internal var currentTimeoutMs = 5000
        private set
    private var retries = 0
    private val maxRetries = 1
    private val backoffMultiplier = 1f

    /** True when one more try is allowed; the next try then uses a longer timeout. */
    internal fun retry(): Boolean {
        if (retries >= maxRetries) return false
        retries++
        currentTimeoutMs += (currentTimeoutMs * backoffMultiplier).toInt()
        return true
    }
}
