// Stand-in for the iFlytek speech SDK (a vendor download, not served by any registry): the members this app calls.
package com.iflytek.cloud

import android.os.Bundle

/** Told about a recognition: speech start and end, volume, results and errors. */
interface RecognizerListener {
    fun onVolumeChanged(volume: Int, data: ByteArray?)

    fun onBeginOfSpeech()

    fun onEndOfSpeech()

    fun onResult(result: RecognizerResult?, isLast: Boolean)

    fun onError(error: SpeechError?)

    fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?)
}
