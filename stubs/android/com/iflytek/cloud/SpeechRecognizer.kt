// Stand-in for the iFlytek speech SDK (a vendor download, not served by any registry): the members this app calls.
package com.iflytek.cloud

import android.content.Context

/**
 * Speech to text. This build has no speech engine: a recognition takes the audio and, when it is
 * stopped, reports [SpeechError.ENGINE_UNAVAILABLE] to its listener, so that callers waiting for a
 * result finish.
 */
class SpeechRecognizer private constructor() {

    private val parameters = HashMap<String, String?>()
    private var listener: RecognizerListener? = null

    fun setParameter(key: String, value: String?): Boolean {
        if (key == SpeechConstant.PARAMS && value == null) {
            parameters.clear()
        } else {
            parameters[key] = value
        }
        return true
    }

    /** Starts a recognition; returns 0 when it started. */
    fun startListening(listener: RecognizerListener): Int {
        this.listener = listener
        return 0
    }

    /** Takes audio for the current recognition; returns 0 when taken. */
    fun writeAudio(buffer: ByteArray, offset: Int, length: Int): Int = if (listener != null) 0 else NOT_LISTENING

    fun stopListening() {
        val current = listener ?: return
        listener = null
        current.onError(SpeechError.engineUnavailable())
    }

    companion object {
        private const val NOT_LISTENING = 21004

        fun createRecognizer(context: Context, listener: InitListener?): SpeechRecognizer = SpeechRecognizer()
    }
}
