/*
 * Runs the read-aloud test itself. It fetches the text with SpeechTextRequest2 and the courseware
 * token into speakableText. observeRecording keeps the screen on, resets the evaluator and reports
 * ready at once, because no audio is preloaded. Each item goes from RecordingSpeakableView in
 * setItemPlayed to SpeakableScoreView in refreshPage. The recording progress moves from pending to
 * done at the same time. finishSpeaking publishes empty positions before the base class finishes.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.SpeechTextRequest2
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakableScoreView
import io.reactivex.Observable

class SpeechTextTestingActivity : TeacherStudySpeakableTextActivity() {


  override fun loadPage(): Observable<String> {
    val form = SpeechTextRequest2().apply {
      setSpeechTextPath()
      setToken(courseware.token)
    }
    return request(form).map { speechText ->
      speakableText = speechText
      "OK"
    }
  }

  override fun observeRecording(): Observable<Boolean> {
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // The !! throws if evaluator has not been created yet; reset clears the previous score before
    // a new session.
    with(evaluator!!) {
      reset()
    }
    return Observable.just(true)
  }

  override fun getEntryView(index: Int): SpeakableController {
    // Calling this throws NotImplementedError, so the base class must not build entry views for
    // this activity.
    throw NotImplementedError("should never invoke!")
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    setToolbarTitle("课本朗读")
  }

  override fun refreshPage() {
    notifyRecordingProgress(currentIndex, withCurrent = true, subscribed = true)
    switchPanel(SpeakableScoreView(this))
  }

  override fun setItemPlayed(index: Int, seek: Boolean) {
    currentIndex = index
    // withCurrent false marks the item as waiting to record; refreshPage later sets it true
    // and shows the score.
    notifyRecordingProgress(currentIndex, withCurrent = false, subscribed = true)
    switchPanel(RecordingSpeakableView(this))
  }

  override fun finishSpeaking() {
    publishPositionsChanged(hashMapOf(), arrayListOf(), subscribed = true)
    super.finishSpeaking()
  }

}
