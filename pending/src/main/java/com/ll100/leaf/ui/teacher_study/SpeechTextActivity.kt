/*
 * Runs the textbook read-aloud practice on top of StudyActivity. Courseware loading follows the
 * same path as RepeatTextActivity, but requests SpeechText content. No reference audio is played:
 * each page goes straight to recording, and playAudio reports ready at once. Because of this,
 * createSpeakable is never expected to be reached.
 */
package com.ll100.leaf.ui.teacher_study

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.CoursewareListRequest
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.ui.common.speakable.EvaluatorPlaybackView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable

class SpeechTextActivity : StudyActivity() {

    override fun onInitialize(savedInstanceState: Bundle?) {
        super.onInitialize(savedInstanceState)

        setNavigationTitle("课本朗读")
        getSpeakableHeader().setTextbookName("课本朗读")
    }

    override fun loadCourseware(): Observable<String> {
        return CoursewareListRequest().apply {
            prepare().withType("SpeechText").withUnitText(getUnitText()).withSchoolbook(getSchoolbook())
        }.let {
            invokeRequestBackground(it)
        }.flatMap { coursewares ->
            if (coursewares.isEmpty()) {
                // An empty list fails with a readable message. Otherwise only the first matching
                // courseware is used.
                Observable.error(RuntimeException("无法找到对应课件!"))
            } else {
                setCourseware(coursewares[0])

                SpeechTextRequest().apply {
                    prepare().withCourseware(getCourseware())
                }.let {
                    invokeRequestBackground(it)
                }
            }
        }.map { speechText ->
            setSpeakableText(speechText)
            "OK"
        }
    }

    override fun onPageChanged(position: Int, shouldPlay: Boolean) {
        setCurrentIndex(position)
        // The item is updated with false before the recording view is shown.
        updateItem(getCurrentIndex(), false)

        setSpeakableState(RecordingSpeakableView(this))
    }

    /**
     * Keeps the screen on, resets the evaluator and starts the timer. It then emits true
     * synchronously, since there is no audio to prepare.
     */
    override fun playAudio(): Observable<Boolean> {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        getEvaluator()!!.let {
            it.reset()
        }

        getSpeakableHeader().startTimer()

        return Observable.just(true)
    }

    override fun createSpeakable(position: Int): SpeakableController {
        // Calling this always throws NotImplementedError, so the base class must not ask this
        // screen for a clip player.
        throw(NotImplementedError("should never invoke!"))
    }

    override fun resetState() {
        // Records are cleared with an empty map and list before the base reset.
        setRecords(HashMap(), ArrayList())
        super.resetState()
    }

    override fun onPlayFinished() {
        updateItem(getCurrentIndex(), true)
        setSpeakableState(EvaluatorPlaybackView(this))
    }
}
