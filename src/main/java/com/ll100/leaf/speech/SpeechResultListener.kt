/*
 * Recognizer callback that collects words from the partial JSON results and pushes one string into
 * an RxJava emitter. Results accumulate in a buffer until the last one arrives. An error either
 * finishes the stream with an empty string or fails it. The remaining callbacks do nothing.
 */
package com.ll100.leaf.speech

import android.os.Bundle
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import io.reactivex.ObservableEmitter
import org.json.JSONObject

class SpeechResultListener(private val subscriber: ObservableEmitter<String>) : RecognizerListener {
    /**
     * Accumulates words across every onResult call of one recognition, so partial results join
     * into one text.
     */
    private val buffer = StringBuffer()

    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, bundle: Bundle?) {
    }

    override fun onError(error: SpeechError?) {
        // this error code ends the stream with an empty result instead of failing
        if (error != null && error.errorCode == 10118) {
            subscriber.onNext("")
            subscriber.onComplete()
        } else if (error == null || error.errorCode != 0) {
            subscriber.onError(error!!)
        }
    }

    override fun onBeginOfSpeech() {
    }


    override fun onEndOfSpeech() {
    }


    override fun onResult(result: RecognizerResult?, isLast: Boolean) {
        val resultString = result!!.resultString
        // Each result holds a ws array of segments, each with a cw array of candidates. The w text
        // of every candidate is appended in order.
        val jsonArray = JSONObject(resultString).getJSONArray("ws")
        for (i in 0 until jsonArray.length()) {
            val objectAtIndex = jsonArray.getJSONObject(i)
            val wordArray = objectAtIndex.getJSONArray("cw")
            for (i in 0 until wordArray.length()) {
                val w = wordArray.getJSONObject(i)
                val str = w.getString("w")
                buffer.append(str)
            }
        }
        // Only the last result emits the whole accumulated text and completes, so a subscriber
        // receives one string.
        if (isLast) {
            subscriber.onNext(buffer.toString())
            subscriber.onComplete()
        }
    }

    override fun onVolumeChanged(volume: Int, data: ByteArray?) {
    }
}
