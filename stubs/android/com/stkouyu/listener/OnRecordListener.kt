// Stand-in for the stkouyu speech-scoring SDK (a vendor download, not served by any registry): the members this app calls.
package com.stkouyu.listener

/** Told about a scoring: start, progress and the result JSON at the end. */
interface OnRecordListener {
    fun onRecordStart()

    fun onRecording(volume: Int, duration: Int)

    fun onRecordEnd(result: String)
}
