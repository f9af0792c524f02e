// Stand-in for the Xiaomi MiPush SDK (a vendor download, not served by any registry): the members this app calls.
package com.xiaomi.mipush.sdk

/** The result of a push command such as registration; result code 0 means success. */
class MiPushCommandMessage {
    var command: String = ""
    var commandArguments: List<String> = emptyList()
    var resultCode: Long = 0L
}
