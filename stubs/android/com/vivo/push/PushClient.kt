// Stand-in for the Vivo push SDK (a vendor download, not served by any registry): the members this app calls.
package com.vivo.push

import android.content.Context

/**
 * Without the vendor SDK nothing can reach Vivo's servers: every action fails at once (its
 * listener gets [STATE_NOT_SUPPORTED]), no topics are known, and no registration id arrives.
 */
class PushClient private constructor() {

    /** Whether Vivo push can be used. It cannot without the vendor SDK, so this is always false. */
    val isSupport: Boolean
        get() = false

    /** Reads the app's push configuration; here there is none to read. */
    fun initialize() {
    }

    fun turnOnPush(listener: IPushActionListener?) {
        listener?.onStateChanged(STATE_NOT_SUPPORTED)
    }

    fun setTopic(topic: String, listener: IPushActionListener?) {
        listener?.onStateChanged(STATE_NOT_SUPPORTED)
    }

    fun delTopic(topic: String, listener: IPushActionListener?) {
        listener?.onStateChanged(STATE_NOT_SUPPORTED)
    }

    /** The topics set; null, as nothing was ever registered. */
    val topics: List<String>?
        get() = null

    companion object {
        /** The failure state given to every listener: push is not supported on this device. */
        private const val STATE_NOT_SUPPORTED = 101

        private val instance = PushClient()

        fun getInstance(context: Context): PushClient = instance
    }
}
