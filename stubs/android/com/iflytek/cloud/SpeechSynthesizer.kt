// Stand-in for the iFlytek speech SDK (a vendor download, not served by any registry): the members this app calls.
package com.iflytek.cloud

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Text to speech. This build has no voice to play, so a request is spoken silently at an engine's pace: on the main
 * thread and after the call returns, the listener hears onSpeakBegin, then the progress through the text, one
 * character each 200 ms at the normal speed ("speed" 50; twice as fast at 100), and onCompleted without an error once
 * the whole text is spoken. stopSpeaking ends a request without telling the listener, as the engine does.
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
        val charMillis = 200L * 50 / (parameters[SpeechConstant.SPEED]?.toIntOrNull()?.coerceIn(1, 100) ?: 50)
        var spoken = -1
        val next = object : Runnable {
            override fun run() {
                if (spoken < 0) listener.onSpeakBegin() else listener.onSpeakProgress((spoken + 1) * 100 / text.length, spoken, spoken + 1)
                if (++spoken < text.length) {
                    mainThread.postDelayed(this, charMillis)
                } else {
                    pending = null
                    listener.onCompleted(null)
                }
            }
        }
        pending = next
        mainThread.post(next)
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
