// Stand-in for the Xiaomi MiPush SDK (a vendor download, not served by any registry): the members this app calls.
package com.xiaomi.mipush.sdk

/** A push message; [content] is its payload. */
class MiPushMessage {
    var content: String? = null
}
