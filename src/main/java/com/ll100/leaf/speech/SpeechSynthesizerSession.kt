/*
 * Plays text through the iFlytek speech synthesizer and reports the end of each utterance through
 * an RxJava BehaviorSubject. speak applies the settings, cancels any utterance still pending, and
 * starts speaking with this object as the listener. It then calls the optional start callback and
 * returns a fresh subject seeded with the caller's id. onCompleted completes or fails that
 * subject, and cancelPending stops playback and completes it early. Only one subject is tracked,
 * so each new speak ends the previous one.
 */
package com.ll100.leaf.speech

import android.content.Context
import android.os.Bundle
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener
import io.reactivex.subjects.BehaviorSubject

class SpeechSynthesizerSession(env: Context) : SynthesizerListener {
    private object SynthInitListener : InitListener {
        override fun onInit(code: Int) {
        }
    }

    val synthesizer = SpeechSynthesizer.createSynthesizer(env, SynthInitListener)
    /**
     * Subject of the current utterance. speak replaces it and cancelPending sets it to null.
     */
    private var pendingSubject: BehaviorSubject<String>? = null
    private var startCallback: (() -> Unit)? = null

    fun setStartCallback(callback: (() -> Unit)?) {
        startCallback = callback
    }

    fun configure() {
        synthesizer.setParameter(SpeechConstant.PARAMS, null)
        // 引擎类型
        synthesizer.setParameter(SpeechConstant.ENGINE_TYPE, "cloud")
        // 设置发音人
        synthesizer.setParameter(SpeechConstant.VOICE_NAME, "xiaoyan")
        // 设置语速
        synthesizer.setParameter(SpeechConstant.SPEED, "50")
        // 设置音调
        synthesizer.setParameter(SpeechConstant.PITCH, "50")
        // 设置音量
        synthesizer.setParameter(SpeechConstant.VOLUME, "50")
        // 设置播放器音频流类型
        synthesizer.setParameter(SpeechConstant.STREAM_TYPE, "3")
        // 设置播放合成音频打断音乐播放
        synthesizer.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "true")
    }

    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {
    }

    /**
     * The start callback runs right after startSpeaking. The returned BehaviorSubject replays the
     * id to subscribers that arrive late.
     */
    fun speak(id: String, content: String): BehaviorSubject<String> {
        configure()
        cancelPending()

        synthesizer.startSpeaking(content, this)
        startCallback?.invoke()
        pendingSubject = BehaviorSubject.createDefault(id)
        return pendingSubject!!
    }

    override fun onBufferProgress(percent: Int, cacheProgress: Int, position: Int, info: String?) {
    }

    override fun onSpeakBegin() {
    }

    override fun onSpeakPaused() {
    }

    override fun onSpeakResumed() {
    }

    override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) {
    }

    /**
     * Stops playback and completes the subject normally, so a cancelled utterance looks the same
     * to subscribers as a finished one.
     */
    fun cancelPending() {
        if (pendingSubject != null) {
            synthesizer.stopSpeaking()
            pendingSubject?.onComplete()
            pendingSubject = null
        }
    }

    /**
     * An error is wrapped in a Throwable before it fails the subject. The subject is not cleared
     * here, so the next speak still calls stopSpeaking through cancelPending.
     */
    override fun onCompleted(error: SpeechError?) {
        if (error == null) {
            pendingSubject?.onComplete()
        } else {
            pendingSubject?.onError(Throwable(error))
        }
    }
}
