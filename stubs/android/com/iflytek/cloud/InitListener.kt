// Stand-in for the iFlytek speech SDK (a vendor download, not served by any registry): the members this app calls.
package com.iflytek.cloud

/** Told when an engine has finished starting up. */
interface InitListener {
    fun onInit(code: Int)
}
