/*
 * Turns a recorded audio file into text through the iFlytek speech recognizer and returns the text
 * as an Observable that emits once. recognize sets the recognizer up for cloud recognition of
 * Mandarin with JSON results. It then starts listening with a SpeechResultListener bound to the
 * subscriber's emitter. The file at audioPath is cut into chunks with splitAudio, the chunks are
 * written in order, and listening stops. The listener then emits the joined text and completes.
 * One recognizer is created per session and reused by every subscription.
 */
package com.ll100.leaf.speech

import android.content.Context
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechRecognizer
import com.ll100.leaf.client.LeafException
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.io.File

class SpeechRecognizerSession(private val context: Context, val audioPath: String) {
    val recognizer = SpeechRecognizer.createRecognizer(context, null)

    fun configure(): SpeechRecognizer {
        recognizer.setParameter(SpeechConstant.AUDIO_SOURCE, "-1")
        recognizer.setParameter(SpeechConstant.ENGINE_TYPE, "cloud")
        recognizer.setParameter(SpeechConstant.TEXT_ENCODING, "utf-8")

        recognizer.setParameter(SpeechConstant.RESULT_TYPE, "json")
        recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn")
        recognizer.setParameter(SpeechConstant.ASR_PTT, "1")

        recognizer.setParameter(SpeechConstant.SAMPLE_RATE, "16000")
        recognizer.setParameter(SpeechConstant.SPEECH_TIMEOUT, "-1")
        recognizer.setParameter(SpeechConstant.VAD_BOS, "60000")
        recognizer.setParameter(SpeechConstant.VAD_EOS, "60000")

        return recognizer
    }


    /**
     * 把音频分割成相等的片段
     */
    fun splitAudio(bytes: ByteArray?, length: Int, splitSize: Int): ArrayList<ByteArray> {
        val arrayList = ArrayList<ByteArray>()
        // Returns an empty list when the chunk size or length is not positive, when the array is
        // null, or when the array is shorter than length. Bytes past length are ignored.
        if (splitSize <= 0 || length <= 0 || bytes == null || bytes.size < length) {
            return arrayList
        }

        var offset = 0
        // Example: a length of 3000 with a splitSize of 1280 gives chunks of 1280, 1280 and 440
        // bytes. When splitSize equals the remaining bytes, the else branch copies that final
        // chunk.
        while (offset < length) {
            val remaining = length - offset
            if (splitSize < remaining) {
                val destination = ByteArray(splitSize)
                System.arraycopy(bytes, offset, destination, 0, splitSize)
                arrayList.add(destination)
                offset += splitSize
            } else {
                val destination2 = ByteArray(remaining)
                System.arraycopy(bytes, offset, destination2, 0, remaining)
                arrayList.add(destination2)
                offset += remaining
            }
        }
        return arrayList
    }

    fun recognize(): Observable<String> {
        return Observable.create<String>(ObservableOnSubscribe {
            // Parameters are applied on each subscription, before startListening, so every run
            // uses the same settings.
            configure()

            val listener = SpeechResultListener(it)
            val result = recognizer.startListening(listener)
            // A non-zero return from startListening is reported to the subscriber as an error.
            if (result != 0) {
                it.onError(LeafException("音频识别初始化失败!"))
            }

            // The whole file is read into memory, then fed to the recognizer in 1280-byte chunks
            // in file order.
            val audioBytes: ByteArray = File(audioPath).readBytes()

            val listBytes = splitAudio(audioBytes, audioBytes.size, 1280)
            for (i in listBytes.indices) {
                recognizer.writeAudio(listBytes[i], 0, listBytes[i].size)
            }

            // stopListening ends the input. The text and the completion arrive later through
            // SpeechResultListener, which holds the emitter.
            recognizer.stopListening()
        })
    }
}
