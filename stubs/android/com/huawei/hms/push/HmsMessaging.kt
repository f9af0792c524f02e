// Stand-in for the Huawei HMS push SDK (a vendor download, not served by any registry): the members this app calls.
package com.huawei.hms.push

import android.content.Context

/** Topic subscriptions; without the vendor SDK they reach no server and do nothing. */
class HmsMessaging private constructor() {

    fun subscribe(topic: String) {
    }

    fun unsubscribe(topic: String) {
    }

    companion object {
        private val instance = HmsMessaging()

        fun getInstance(context: Context): HmsMessaging = instance
    }
}
