// Stand-in for the Xiaomi MiPush SDK (a vendor download, not served by any registry): the members this app calls.
package com.xiaomi.mipush.sdk

import android.content.Context

/**
 * Without the vendor SDK nothing can reach Xiaomi's servers: registering does nothing (so no
 * registration id ever arrives at the app's receiver), no topics are known, and subscribing and
 * unsubscribing do nothing.
 */
object MiPushClient {
    /** The command name of a registration result. */
    const val COMMAND_REGISTER = "register"

    /** Whether MIUI push can be used. It cannot without the vendor SDK, so this is always false. */
    @JvmStatic
    fun shouldUseMIUIPush(context: Context): Boolean = false

    /** Starts registration with the app's id and key; here it does nothing. */
    @JvmStatic
    fun registerPush(context: Context, appId: String, appKey: String) {
    }

    /** The topics subscribed to; null, as the SDK gives when the app is not registered. */
    @JvmStatic
    fun getAllTopic(context: Context): List<String>? = null

    @JvmStatic
    fun subscribe(context: Context, topic: String, category: String?) {
    }

    @JvmStatic
    fun unsubscribe(context: Context, topic: String, category: String?) {
    }
}
