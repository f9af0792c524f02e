/*
 * Previews a speech-text courseware without studying in place. It looks up the courseware for the
 * current textbook and session filters, stores it and its standard, then fetches and saves its
 * speech-text record. Starting study is handed to another activity from the header's start button.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import com.ll100.leaf.client.CoursewareRequest
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import org.jetbrains.anko.intentFor

class SpeechTextPreviewActivity : SpeakableStudyPreviewActivity() {
    override fun onActivityCreate(savedInstanceState: Bundle?) {
        super.onActivityCreate(savedInstanceState)
        setTextbook("")
        speakableHeader().setTextbook("")
        // Opens SpeechTextActivity for a result with request code 0.
        speakableHeader().startButton.setOnClickListener {
            startActivityForResult(intentFor<SpeechTextActivity>(), 0)
        }
    }

    override fun onPageSelected(position: Int, fromUser: Boolean) {
        selectPage(position)
    }

    override fun createSpeakable(position: Int): SpeakableController {
        throw NotImplementedError("should never invoke!")
    }

    override fun requestSpeechText(): Observable<String> {
        val request = CoursewareRequest()
        request.prepare().type("SpeechText").textbook(textbookFilter()).session(sessionFilter())
        // The second request is built from the courseware stored by the first, so they must run in
        // this order. An empty lookup ends the stream with an error, skipping the speech-text
        // request and saveRecord. Otherwise the result is an empty string once the record is
        // saved.
        return invokeRequestBackground(request).flatMap {
            if (it.isEmpty()) {
                Observable.error(RuntimeException("无法找到对应课件!"))
            } else {
                // When several coursewares match, only the first is used.
                setCourseware(it.first())
                setStandard(courseware().standard)
                val speechTextRequest = SpeechTextRequest()
                speechTextRequest.prepare().courseware(courseware())
                invokeRequestBackground(speechTextRequest)
            }
        }.map { saveRecord(it); "" }
    }

    override fun resumeSpeakable() {
    }

    /**
     * Resolves immediately with true, so there is no preparation step before study.
     */
    override fun startStudy(): Observable<Boolean> {
        return Observable.just(true)
    }

}
