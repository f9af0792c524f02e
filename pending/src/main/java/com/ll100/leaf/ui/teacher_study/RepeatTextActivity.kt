/*
 * Runs the textbook repeat-after-audio practice on top of StudyActivity. loadCourseware picks the
 * first RepeatText courseware for the current unit text and schoolbook, then loads its text. Each
 * page is a MediaClip within the unit's single audio track. playAudio prepares that audio and
 * reports readiness. createSpeakable builds a clip player whose completion switches the page to
 * recording. onPlayFinished marks the current item and shows evaluator playback.
 */
package com.ll100.leaf.ui.teacher_study

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.CoursewareListRequest
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.ui.common.speakable.EvaluatorPlaybackView
import com.ll100.leaf.ui.common.speakable.CoursewareEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.PlayState
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class RepeatTextActivity : StudyActivity() {

    override fun onInitialize(savedInstanceState: Bundle?) {
        super.onInitialize(savedInstanceState)

        setNavigationTitle("课本跟读")
        getSpeakableHeader().setTextbookName("课本跟读")
    }

    /**
     * Two requests run in sequence. An empty courseware list ends in an error with a readable
     * message. Otherwise only the first courseware is kept, and its repeat text is requested. The
     * map stores the text, and its "OK" only signals completion.
     */
    override fun loadCourseware(): Observable<String> {
        return CoursewareListRequest().apply {
            prepare().withType("RepeatText").withUnitText(getUnitText()).withSchoolbook(getSchoolbook())
        }.let {
            invokeRequestBackground(it)
        }.flatMap { coursewares ->
            if (coursewares.isEmpty()) {
                Observable.error(RuntimeException("无法找到对应课件!"))
            } else {
                setCourseware(coursewares[0])
                RepeatTextRequest().apply {
                    prepare().withCourseware(getCourseware())
                }.let {
                    invokeRequestBackground(it)
                }
            }
        }.map { repeatText ->
            setSpeakableText(repeatText)
            "OK"
        }
    }

    override fun onPageChanged(position: Int, shouldPlay: Boolean) {
        // When playback is requested, the shared player seeks to the clip's start time. Every page
        // change then updates the index and resets the state to the evaluator panel.
        if (shouldPlay) {
            (getItems()[position] as MediaClip).let {
                getAudioPlayer().seekTo(it.time)
            }
        }

        setCurrentIndex(position)
        setSpeakableState(CoursewareEvaluatorPanel(this))
    }

    /**
     * Keeps the screen on and resets the evaluator. The returned Observable emits exactly one
     * value and completes: true once the audio is prepared, after the header timer starts, or
     * false after handleError on failure.
     */
    override fun playAudio(): Observable<Boolean> {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        getEvaluator()!!.reset()

        return Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
            // Emit once the player has finished preparing the audio
            AudioPlayerEvents.observeState(getAudioPlayer(), PlayState.PREPARED).take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<PlayState> {
                        getSpeakableHeader().startTimer()
                        emitter.onNext(true)
                        emitter.onComplete()
                    }, Consumer { e ->
                        handleError(e)
                        emitter.onNext(false)
                        emitter.onComplete()
                    })
            // prepare is called after the PREPARED subscription is made, inside the same create
            // block. A null audio URL is passed as a null Uri.
            getAudioPlayer().prepare(getUnitText().audioUrl?.let { Uri.parse(it) })
        })
    }

    override fun createSpeakable(position: Int): SpeakableController {
        val speakable = SpeakablePlayer(getItems()[position] as MediaClip, getAudioPlayer())

        // Recording errors go to handleRecordError. Play errors go to handleError, and play
        // completion switches the page to the recording view.
        speakable.recordEvents().subscribe(Consumer { }, Consumer { e ->
            handleRecordError(e)
        })
        speakable.playEvents().subscribe(Consumer { }, Consumer { e ->
            handleError(e)
        }, Action {
            setSpeakableState(RecordingSpeakableView(this))
        })

        // The base cancel action now cancels this clip player, replacing any previous one.
        setCancelAction { speakable.cancel() }

        updateItem(position, false)
        return speakable
    }

    override fun resetState() {
        // Clears the records with an empty map and list before the base reset runs.
        setRecords(HashMap(), ArrayList())
        super.resetState()
    }

    override fun onPlayFinished() {
        // Updates the current item with true, then shows evaluator playback.
        updateItem(getCurrentIndex(), true)
        setSpeakableState(EvaluatorPlaybackView(this))
    }
}
