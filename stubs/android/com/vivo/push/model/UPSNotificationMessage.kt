// Stand-in for the Vivo push SDK (a vendor download, not served by any registry): the members this app calls.
package com.vivo.push.model

/** A notification message; [content] is its payload. */
class UPSNotificationMessage {
    var content: String? = null
}
