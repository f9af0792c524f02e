// Stand-in for the stkouyu speech-scoring SDK (a vendor download, not served by any registry): the members this app calls.
package com.stkouyu.listener

/** Told how starting the scoring engine goes. */
interface OnInitEngineListener {
    fun onStartInitEngine()

    fun onInitEngineSuccess()

    fun onInitEngineFailed()
}
