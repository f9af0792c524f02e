// Stand-in for the iFlytek speech SDK (a vendor download, not served by any registry): the members this app calls.
package com.iflytek.cloud

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Text to speech. This build has no speech engine: each request ends, on the main thread and
 * after the call returns, with [SpeechError.ENGINE_UNAVAILABLE] passed to the listener's
 * onCompleted, so that callers waiting for the end finish.
 */
class SpeechSynthesizer private constructor() {

    private val parameters = HashMap<String, String?>()
    private val mainThread = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    fun setParameter(key: String, value: String?): Boolean {
        if (key == SpeechConstant.PARAMS && value == null) {
            parameters.clear()
        } else {
            parameters[key] = value
        }
        return true
    }

    /** Starts speaking [text]; returns 0 when the request was taken. */
    fun startSpeaking(text: String, listener: SynthesizerListener): Int {
        stopSpeaking()
        val end = Runnable {
            pending = null
            listener.onCompleted(SpeechError.engineUnavailable())
        }
        pending = end
        mainThread.post(end)
        return 0
    }

    fun stopSpeaking() {
        pending?.let { mainThread.removeCallbacks(it) }
        pending = null
    }

    /** Stops any pending request and releases the synthesizer; returns true once released. */
    fun destroy(): Boolean {
        stopSpeaking()
        parameters.clear()
        return true
    }

    companion object {
        fun createSynthesizer(context: Context, listener: InitListener?): SpeechSynthesizer = SpeechSynthesizer()
    }
}
