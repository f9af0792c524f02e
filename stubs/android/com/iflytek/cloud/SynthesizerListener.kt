// Stand-in for the iFlytek speech SDK (a vendor download, not served by any registry): the members this app calls.
package com.iflytek.cloud

import android.os.Bundle

/** Told about a speech synthesis: buffering, playback and completion. */
interface SynthesizerListener {
    fun onSpeakBegin()

    fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String?)

    fun onSpeakPaused()

    fun onSpeakResumed()

    fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int)

    fun onCompleted(error: SpeechError?)

    fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?)
}
