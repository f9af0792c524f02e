/*
 * Runs a read-aloud practice screen: it fetches courseware text by the homework's token, then
 * readies recording by waiting on a preparation stream and the courseware audio load together.
 * Each item is a MediaClip played through one shared audioPlayer. When a clip's progress stream
 * completes, the screen switches to the recording evaluator. Choosing an item can seek the player
 * to that clip's time.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.WindowManager
import androidx.core.net.toUri
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.ui.common.speakable.CoursewareEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.PlaybackController
import com.ll100.leaf.ui.common.speakable.RecordEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.ScoredSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.utils.ViewUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

class RepeatTextActivity : RepeatTextActivity2() {

    override fun loadPage(): Observable<String> {
        return request(RepeatTextRequest().apply {
            useRepeatTextEndpoint()
            setToken(homework.coursewareToken)
        })
            .map {
                // The one response fills both fields; the returned "OK" only signals success.
                speakableText = it
                courseware = it
                "OK"
            }
    }

    override fun observeRecording(): Observable<Boolean> {
        super.observeRecording()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Throws if evaluator is null; the reset happens before any audio loading starts.
        evaluator!!.reset()
        return Observable.create { sub ->
            val audioDownloader = okOnMainThread()
            val audioPlayer = this.audioPlayer
            // Succeeds only once both the preparation stream and the courseware audio are ready
            Observable.zip(audioDownloader, audioPlayer.loadAudio(this, speakableText.mediaUrl?.toUri()), OkBiCombiner)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    ViewUtils.show(headerView)
                    // Both branches emit one value and then complete, so a failure reaches
                    // subscribers as false rather than as an error.
                    sub.onNext(true)
                    sub.onComplete()
                }, {
                    showError(it)
                    sub.onNext(false)
                    sub.onComplete()
                })
        }
    }

    override fun getEntryView(index: Int): SpeakableController {
        val entry = speakableItems[index]
        // The cast assumes the entry at index is a MediaClip; any other type throws
        // ClassCastException.
        return PlaybackController(entry as MediaClip, audioPlayer).apply {
            playingStream().subscribe(NoopBooleanConsumer, { showErrorAndFinish(it) })
            progressStream()
                .subscribe(NoopIntegerConsumer, { showError(it) }, { switchPanel(RecordEvaluatorPanel(this@RepeatTextActivity)) })
            // Cancelling the entry pauses the shared player.
            pendingCancel = { pause() }
        }.also {
            notifyRecordingProgress(index, false, true)
        }
    }

    /**
     * Empty consumers let subscribe take error and completion handlers while ignoring values.
     */
    private object NoopBooleanConsumer : Consumer<Boolean> {
        override fun accept(t: Boolean) {
        }
    }

    private object NoopIntegerConsumer : Consumer<Int> {
        override fun accept(t: Int) {
        }
    }

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle(homework.coursewareName)
        showProgress("正在加载数据...")
        initSpeechEngine()
        submitRepeatText()
        sectionTitle.text = "课本跟读"
    }

    override fun refreshPage() {
        notifyRecordingProgress(currentIndex, true, true)
        switchPanel(ScoredSpeakableView(this))
    }

    override fun setItemPlayed(index: Int, seek: Boolean) {
        // When seek is false, only currentIndex changes and playback stays where it is.
        if (seek) {
            val entry = speakableItems[index]
            audioPlayer.seekToSeconds((entry as MediaClip).time)
        }
        currentIndex = index

        switchPanel(CoursewareEvaluatorPanel(this))
    }

    override fun finishSpeaking() {
        // Publishes empty positions, with the flag set, before the superclass finish runs.
        publishPositionsChanged(HashMap(), arrayListOf(), true)
        super.finishSpeaking()
    }

    /**
     * Ignores both inputs, so zip serves only to wait until both sources have emitted.
     */
    private object OkBiCombiner : BiFunction<String, Any, String> {
        override fun apply(t1: String, t2: Any): String {
            return "OK"
        }
    }
}
