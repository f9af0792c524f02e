// Stand-in for the Oppo (HeyTap) push SDK (a vendor download, not served by any registry): the members this app calls.
package com.heytap.msp.push

import android.content.Context
import com.heytap.msp.push.callback.ICallBackResultService

/** Oppo push. Without the vendor SDK push is unsupported and the calls do nothing. */
object HeytapPushManager {
    fun init(context: Context, needLog: Boolean) {
    }

    fun isSupportPush(): Boolean = false

    /** Registration needs the vendor SDK, so [callback] is never called. */
    fun register(context: Context, appKey: String, appSecret: String, callback: ICallBackResultService?) {
    }

    fun requestNotificationPermission() {
    }
}
