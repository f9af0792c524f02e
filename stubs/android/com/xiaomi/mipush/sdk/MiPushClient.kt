// Stand-in for the Xiaomi MiPush SDK (a vendor download, not served by any registry): the members this app calls.
package com.xiaomi.mipush.sdk

import android.content.Context

object MiPushClient {
    /** The command name of a registration result. */
    const val COMMAND_REGISTER = "register"

    /** Whether MIUI push can be used. It cannot without the vendor SDK, so this is always false. */
    fun shouldUseMIUIPush(context: Context): Boolean = false
}
