// Stand-in for the stkouyu speech-scoring SDK (a vendor download, not served by any registry): the members this app calls.
package com.stkouyu

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stkouyu.listener.OnRecordListener
import com.stkouyu.setting.EngineSetting
import com.stkouyu.setting.RecordSetting
import org.json.JSONObject

/**
 * The speech-scoring engine. This build has no engine: starting it succeeds without contacting
 * anything, and every scoring ends with a result JSON carrying an error id and message, so that
 * callers waiting for a result finish. Callbacks come on the main thread after the call returns.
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
        val result = JSONObject()
            .put("errId", ERR_ENGINE_UNAVAILABLE)
            .put("error", "The speech scoring engine is not available in this build")
            .toString()
        val end = Runnable {
            pending = null
            listener.onRecordEnd(result)
        }
        pending = end
        mainThread.post(end)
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

        private val instance = SkEgnManager()

        fun getInstance(context: Context): SkEgnManager = instance
    }
}
