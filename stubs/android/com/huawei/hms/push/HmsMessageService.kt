// Stand-in for the Huawei HMS push SDK (a vendor download, not served by any registry): the members this app calls.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The service the app extends to receive its push token. Without the vendor SDK no token is
 * issued, so [onNewToken] is never called.
 */
open class HmsMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String?) {
    }
}
