/*
 * Runs a speech-text study page on SpeakableStudyActivity. requestSpeechText finds SpeechText
 * coursewares for the current textbook and session filters, keeps the first and its standard, then
 * fetches its speech text and saves it. startStudy resets the recognizer and timer and reports
 * ready at once. Page changes and resume swap the listener panel between recording and playback.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.CoursewareRequest
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.ui.common.speakable.EvaluatorPlaybackView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable

class SpeechTextActivity : SpeakableStudyActivity() {
    override fun onActivityCreate(savedInstanceState: Bundle?) {
        super.onActivityCreate(savedInstanceState)
        setTextbook("")
    }

    override fun requestSpeechText(): Observable<String> {
        val request = CoursewareRequest()
        request.prepare().type("SpeechText").textbook(textbookFilter()).session(sessionFilter())
        return invokeRequestBackground(request).flatMap {
            // No matching courseware ends the stream with an error instead of a record.
            if (it.isEmpty()) {
                Observable.error(RuntimeException("无法找到对应课件!"))
            } else {
                setCourseware(it.first())
                setStandard(courseware().standard)
                val speechTextRequest = SpeechTextRequest()
                speechTextRequest.prepare().courseware(courseware())
                invokeRequestBackground(speechTextRequest)
            }
        }.map { saveRecord(it); "" }

    }

    override fun startStudy(): Observable<Boolean> {
        super.startStudy()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) // 追加不锁屏标志
        speechRecognizer()!!.reset()
        resetTimer()
        // Emits true immediately, since no media load comes before recording here.
        return Observable.just(true)
    }

    override fun onPageSelected(position: Int, fromUser: Boolean) {
        selectPage(position)
        // false marks the page as in progress; resumeSpeakable passes true.
        updateSpeakable(currentPage(), false)
        addSpeakableListener(RecordingSpeakableView(this))
    }

    override fun createSpeakable(position: Int): SpeakableController {
        throw NotImplementedError("should never invoke!")
    }

    override fun onStudyDestroy() {
        // Saved state is emptied before the base teardown.
        saveState(hashMapOf(), arrayListOf())
        super.onStudyDestroy()
    }

    override fun resumeSpeakable() {
        updateSpeakable(currentPage(), true)
        addSpeakableListener(EvaluatorPlaybackView(this))
    }

}
