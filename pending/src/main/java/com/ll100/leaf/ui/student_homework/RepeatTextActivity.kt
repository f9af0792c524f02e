/*
 * Runs a textbook read-along practice screen on top of BaseSpeechActivity. requestContent loads
 * the courseware's media element and stores it in repeatText. preparePlayback then waits until
 * both the speech engine and the audio player are ready. Each clip is recorded through an
 * AudioRecorder built on the shared player. When recording completes the view switches to
 * ScoredSpeakableView, and finishItem switches it to EvaluatorPlaybackView.
 */
package com.ll100.leaf.ui.student_homework

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager

import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.model.MediaElement
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.ui.common.speakable.AudioRecorder
import com.ll100.leaf.ui.common.speakable.EvaluatorPlaybackView
import com.ll100.leaf.ui.common.speakable.ScoredSpeakableView
import com.ll100.leaf.ui.common.speakable.CoursewareEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.RecordingSession
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.PlayState

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

class RepeatTextActivity : BaseSpeechActivity() {
    /**
     * Assigned only in requestContent's map, so preparePlayback must run after content loads or
     * this read throws.
     */
    lateinit var repeatText: MediaElement

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setPageTitle("课本跟读")
        setLoadingMessage("正在加载数据...")
        setupList()
        setupControls()
    }

    override fun requestContent(): Observable<String> {
        val request = RepeatTextRequest()
        request.prepare().courseware(homeworkEntry.courseware)
        return invokeRequestBackground(request).map {
            repeatText = it

            setRecord(it)
            "OK"
        }
    }

    override fun selectItem(index: Int, manual: Boolean) {
        // Only a user selection seeks the player to the clip's start time; automatic selection
        // leaves the position alone.
        if (manual) {
            val speakable = items[index] as MediaClip
            audioPlayer.seekTo(speakable.time)
        }
        scrollToItem(index)
        setState(CoursewareEvaluatorPanel(this))
    }

    override fun preparePlayback(): Observable<Boolean> {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Throws if no speech engine is set.
        speechEngine!!.reset()

        // Emits exactly one value and then completes: true once the first speechReady value and
        // the first PREPARED state have both arrived, or false after handleError if either stream
        // fails.
        return Observable.create(ObservableOnSubscribe<Boolean> { subscriber ->
            Observable.zip(speechReady(), AudioPlayerEvents.observeState(audioPlayer, PlayState.PREPARED).take(1),
                    BiFunction<String, PlayState, Any> { _, _ -> "OK" })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        showReady()
                        subscriber.onNext(true)
                        subscriber.onComplete()
                    }, {
                        handleError(it)
                        subscriber.onNext(false)
                        subscriber.onComplete()
                    })

            // Loading starts after the state subscription exists, so the PREPARED event is not
            // missed.
            audioPlayer.load(repeatText.mediaUrl?.let { Uri.parse(it) })
        })
    }

    override fun startRecording(index: Int): RecordingSession {
        val speakable = items[index] as MediaClip

        val recorder = AudioRecorder(speakable, audioPlayer)
        recorder.playbackEvents().subscribe({ },
                { showError(it) })
        recorder.recordEvents().subscribe({ }, { handleError(it) }) {
            setState(ScoredSpeakableView(this))
        }

        setStopAction { recorder.stop() }
        // Marked false while recording; finishItem marks the current item true.
        updateItem(index, false)

        return recorder
    }

    override fun resetPractice() {
        // Stored results are cleared before the base reset runs.
        setResults(hashMapOf(), arrayListOf())
        super.resetPractice()
    }

    override fun finishItem() {
        updateItem(currentIndex, true)
        setState(EvaluatorPlaybackView(this))
    }
}
