// Stand-in for the Vivo push SDK (a vendor download, not served by any registry): the members this app calls.
package com.vivo.push

import android.content.Context

class PushClient private constructor() {

    /** Whether Vivo push can be used. It cannot without the vendor SDK, so this is always false. */
    val isSupport: Boolean
        get() = false

    companion object {
        private val instance = PushClient()

        fun getInstance(context: Context): PushClient = instance
    }
}
