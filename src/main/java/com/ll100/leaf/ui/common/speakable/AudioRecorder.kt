package com.ll100.leaf.ui.common.speakable

import com.liulishuo.engzo.lingorecorder.LingoRecorder
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlayerEvent
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import java.io.File
import kotlin.math.abs

/**
 * Plays one clip of the shared audio, then records the student repeating it for as long as the
 * clip lasts. playbackEvents follows the clip's playback; recordEvents emits the recorded file and
 * completes when recording ends. stop() ends whichever part is running.
 */
class AudioRecorder(private val clip: MediaClip, private val audioPlayer: AudioPlayer) : RecordingSession {
    private val playbackSubject = ReplaySubject.create<PlayerEvent>()
    private val recordSubject = ReplaySubject.create<String>()
    private val progressSubject = PublishSubject.create<Int>()
    private val volumeSubject = PublishSubject.create<Double>()
    private var positionSubscription: Disposable? = null
    private var recorder: LingoRecorder? = null
    private var playbackDone = false

    init {
        startPlayback()
    }

    fun playbackEvents(): Observable<PlayerEvent> = playbackSubject

    fun recordEvents(): Observable<String> = recordSubject

    override fun progress(): PublishSubject<Int> = progressSubject

    override fun volume(): PublishSubject<Double> = volumeSubject

    private fun startPlayback() {
        val start = clip.time ?: 0.0
        val end = start + (clip.duration ?: 0.0)
        audioPlayer.seekToSeconds(start)
        // The clip ends at its own end time or when the whole audio ends, whichever comes first.
        positionSubscription = PlayerEvents.timeUpdateUntilEnded(audioPlayer)
            .subscribe({ position ->
                if (position >= end) {
                    finishPlayback()
                }
            }, { error ->
                playbackSubject.onError(error)
            }, {
                finishPlayback()
            })
        playbackSubject.onNext(PlayerEvent.PLAYING)
        audioPlayer.play()
    }

    private fun finishPlayback() {
        if (playbackDone) return
        playbackDone = true
        positionSubscription?.dispose()
        audioPlayer.pause()
        playbackSubject.onNext(PlayerEvent.ENDED)
        playbackSubject.onComplete()
        startRecording()
    }

    private fun startRecording() {
        val target = File.createTempFile("repeat", ".wav").absolutePath
        val seconds = maxOf(clip.duration ?: 0.0, MIN_RECORD_SECONDS) * RECORD_TIME_FACTOR
        val startedAt = System.currentTimeMillis()
        val lingoRecorder = LingoRecorder()
        lingoRecorder.setOnRecordStopListener(object : LingoRecorder.OnRecordStopListener {
            override fun onRecordStop(ex: Throwable?, result: LingoRecorder.OnRecordStopListener.Result) {
                if (ex != null) {
                    recordSubject.onError(ex)
                    progressSubject.onError(ex)
                    return
                }
                progressSubject.onNext(100)
                progressSubject.onComplete()
                recordSubject.onNext(result.getOutputFilePath())
                recordSubject.onComplete()
            }
        })
        // Volume readings double as the clock: recording stops by itself once the time allowed
        // for repeating the clip has passed.
        lingoRecorder.setOnVolumeListener { decibelScale ->
            if (decibelScale > 0) volumeSubject.onNext(abs(decibelScale - 30.0))
            val elapsed = (System.currentTimeMillis() - startedAt) / 1000.0
            progressSubject.onNext((elapsed / seconds * 100).toInt().coerceAtMost(99))
            if (elapsed >= seconds) {
                lingoRecorder.stop()
            }
        }
        recorder = lingoRecorder
        lingoRecorder.start(target)
    }

    override fun stop() {
        if (!playbackDone) {
            playbackDone = true
            positionSubscription?.dispose()
            audioPlayer.pause()
            playbackSubject.onComplete()
            recordSubject.onComplete()
            return
        }
        recorder?.stop()
        recorder = null
    }

    companion object {
        private const val MIN_RECORD_SECONDS = 2.0
        /** The student gets one and a half times the clip's length to repeat it. */
        private const val RECORD_TIME_FACTOR = 1.5
    }
}
