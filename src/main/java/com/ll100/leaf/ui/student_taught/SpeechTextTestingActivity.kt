/*
 * Runs the recording screen for the textbook reading and loads the same speech text by courseware
 * token. Playing an item switches to a recording panel, and a page refresh switches to a score
 * panel. Each switch reports progress together with whether the account is subscribed to the
 * courseware's ticket code.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.model.MediaContent3
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakableScoreView
import io.reactivex.Observable
import io.reactivex.functions.Function

class SpeechTextTestingActivity : SpeakableStudyActivity2() {

  override fun refreshPage() {
    // Same progress call as in setItemPlayed but with true as the second argument, so the panel
    // shown depends on which of the two ran last.
    notifyRecordingProgress(currentIndex, true, this.account.subscribed(courseware.ticketCode))
    switchPanel(SpeakableScoreView(this))
  }

  override fun setItemPlayed(index: Int, seek: Boolean) {
    currentIndex = index
    notifyRecordingProgress(currentIndex, false, this.account.subscribed(courseware.ticketCode))
    switchPanel(RecordingSpeakableView(this))
  }

  override fun finishSpeaking() {
    // Publishes empty positions before the base class finishes speaking.
    publishPositionsChanged(HashMap(), ArrayList(), account.subscribed(courseware.ticketCode))
    super.finishSpeaking()
  }

  override fun getEntryView(index: Int): SpeakableController {
    throw NotImplementedError("should never invoke!")
  }

  override fun loadPage(): Observable<String> {
    scoreType = courseware.standard
    val req = SpeechTextRequest().apply {
      usePathSpeechText()
      setToken(courseware.token)
    }
    return request(req).map(Function { speechText: MediaContent3 ->
      speakableText = speechText
      "OK"
    })
  }

  override fun observeRecording(): Observable<Boolean> {
    super.observeRecording()
    // Keeps the screen on while recording; evaluator must already be set when this runs, or the !!
    // throws.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    evaluator!!.reset()
    return Observable.just(true)
  }

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    setToolbarTitle("课本朗读")
  }

}
