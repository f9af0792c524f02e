// Stand-in for the Oppo (HeyTap) push SDK (a vendor download, not served by any registry): the members this app calls.
package com.heytap.msp.push.callback

/** Told the outcome of a push registration. */
interface ICallBackResultService {
    fun onRegister(responseCode: Int, registerID: String)
}
