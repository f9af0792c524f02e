/*
 * Registers with the default EventBus only when not yet registered, so repeated calls don't throw.
 */
package com.ll100.leaf.utils

import org.greenrobot.eventbus.EventBus

object EventBusUtils {
    fun registerIfNeeded(subscribe: Any) {
        if (!EventBus.getDefault().isRegistered(subscribe)) {
            EventBus.getDefault().register(subscribe)
        }
    }
}
