// Stand-in for the stkouyu speech-scoring SDK (a vendor download, not served by any registry): the members this app calls.
package com.stkouyu

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stkouyu.listener.OnRecordListener
import com.stkouyu.setting.EngineSetting
import com.stkouyu.setting.RecordSetting
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.sqrt

/**
 * The speech-scoring engine. The vendor's engine can't be had: this stand-in starts without contacting anything and
 * scores a paragraph read aloud ("para.eval", "para.eval.cn") from the reference text and the recording alone. The
 * recording (16 kHz mono 16-bit PCM) is cut into as many equal parts as the text has words (Chinese: characters), and a
 * word's confidence is the share of its part that is voiced (20 ms frames louder than a whisper), 0 to 100. A recording
 * shorter than 0.2 s is "not enough audio" (errId 53001); any other kind of scoring ends with a result JSON carrying an
 * error id and message, so that callers waiting for a result finish. Callbacks come on the main thread after the call
 * returns.
 */
class SkEgnManager private constructor() {

    private val mainThread = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    fun initEngine(appKey: String, secretKey: String, provision: String?, setting: EngineSetting) {
        val listener = setting.initListener ?: return
        mainThread.post { listener.onInitEngineSuccess() }
    }

    /** Scores the audio file named by [setting]; the result goes to [listener]'s onRecordEnd. */
    fun existsAudioTrans(setting: RecordSetting, listener: OnRecordListener) {
        cancel()
        val result = score(setting)
        val end = Runnable {
            pending = null
            listener.onRecordEnd(result)
        }
        pending = end
        mainThread.post(end)
    }

    private fun error(id: Int, message: String) = JSONObject().put("errId", id).put("error", message).toString()

    private fun score(setting: RecordSetting): String {
        val chinese = setting.coreType == "para.eval.cn"
        if (setting.coreType != "para.eval" && !chinese) {
            return error(ERR_ENGINE_UNAVAILABLE, "The speech scoring engine is not available in this build")
        }
        val audio = File(setting.recordFilePath ?: "", setting.recordName ?: "")
        val pcm = if (audio.isFile) audio.readBytes() else ByteArray(0)
        if (pcm.size / 2 < SAMPLE_RATE / 5) return error(ERR_NOT_ENOUGH_AUDIO, "音频数据量不足，请重新录音")
        val words = if (chinese) setting.refText.filter { Character.isLetterOrDigit(it) }.map { it.toString() }
            else Regex("[A-Za-z0-9']+").findAll(setting.refText).map { it.value }.toList()
        if (words.isEmpty()) return error(ERR_NO_TEXT, "没有可评测的文本")
        val frame = SAMPLE_RATE / 50
        val voiced = BooleanArray(pcm.size / 2 / frame) { f ->
            var sum = 0.0
            for (i in f * frame until (f + 1) * frame) {
                val sample = (pcm[i * 2].toInt() and 0xff) or (pcm[i * 2 + 1].toInt() shl 8)
                sum += sample.toDouble() * sample
            }
            sqrt(sum / frame) > VOICED_RMS
        }
        val details = JSONArray()
        var total = 0.0
        words.forEachIndexed { i, word ->
            val from = i * voiced.size / words.size
            val to = maxOf(from + 1, (i + 1) * voiced.size / words.size).coerceAtMost(voiced.size)
            val confidence = if (to <= from) 0.0 else (from until to).count { voiced[it] } * 100.0 / (to - from)
            total += confidence
            details.put(JSONObject().put("word", word).put("confidence", confidence))
        }
        val sentence = JSONObject().put("details", details)
        return JSONObject().put("result", JSONObject().put("overall", total / words.size).put("sentences", JSONArray().put(sentence))).toString()
    }

    /** Ends the recording part of a scoring; the result still arrives through the listener. */
    fun stopRecord() {
    }

    /** Drops the scoring in progress; its listener is not called. */
    fun cancel() {
        pending?.let { mainThread.removeCallbacks(it) }
        pending = null
    }

    fun recycle() {
        cancel()
    }

    companion object {
        private const val ERR_ENGINE_UNAVAILABLE = 60000
        private const val ERR_NOT_ENOUGH_AUDIO = 53001
        private const val ERR_NO_TEXT = 60001
        private const val SAMPLE_RATE = 16000
        private const val VOICED_RMS = 300.0

        private val instance = SkEgnManager()

        fun getInstance(context: Context): SkEgnManager = instance
    }
}
