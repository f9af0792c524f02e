/*
 * Runs the read-aloud test. loadPage loads a MediaContent3 by courseware token into courseware and
 * speakable text, and onSafeCreate starts the speech engine and the loading. Selecting an item
 * shows a recording view, and a refresh shows the score view; both report progress together with
 * the subject's subscription state.
 */
package com.ll100.leaf.ui.student_workout

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.MediaContent3
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakableScoreView
import io.reactivex.Observable
import java.util.ArrayList
import java.util.HashMap

class SpeechTextTestingActivity : SpeakableHomeworkActivity() {

  override fun loadPage(): Observable<String> {
    val request = SpeechTextRequest()
    request.usePathSpeechText()
    request.setToken(homework.coursewareToken)
    return request(request)
        .map({
          // Called before courseware is set with the raw loaded content; it currently does nothing.
          onSpeechTextLoaded(it)

          courseware = it
          speakableText = it
          scoreType = (courseware as MediaContent3).standard
          "OK"
        })
  }

  /* OVERRIDE ACTIONS */

  override fun observeRecording(): Observable<Boolean> {
    // The base observable is returned but not used here; this screen always emits a single true
    // after keeping the screen on and resetting the evaluator.
    super.observeRecording()

    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    evaluator!!.reset()

    return Observable.just(true)
  }

  /**
   * Throws NotImplementedError on every call.
   */
  override fun getEntryView(index: Int): SpeakableController {
    throw NotImplementedError("should never invoke!")
  }

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    setToolbarTitle("课本朗读")

    showProgress("正在加载数据...")

    initSpeechEngine()
    loadContent()
  }

  override fun refreshPage() {
    notifyRecordingProgress(currentIndex, true, account.subscribed(subject.ticketCode))
    switchPanel(SpeakableScoreView(this))
  }

  /**
   * Returns whether the subject is subscribed and shows the reminder dialog when it is not.
   */
  override fun isRecordable(): Boolean {
    val ticketCode = subject.ticketCode
    val subscribed = account.subscribed(ticketCode)
    if (!subscribed) {
      AccountReminderDialog(this, accountState, account, ticketCode).show()
    }
    return subscribed
  }

  /**
   * The seek flag is ignored; only the index and the recording view change.
   */
  override fun setItemPlayed(index: Int, seek: Boolean) {
    currentIndex = index
    notifyRecordingProgress(currentIndex, false, account.subscribed(subject.ticketCode))

    switchPanel(RecordingSpeakableView(this))
  }

  /**
   * Empty position data is published before the base finish runs.
   */
  override fun finishSpeaking() {
    publishPositionsChanged(HashMap(), ArrayList<Map<String, Any>>(), account.subscribed(subject.ticketCode))
    super.finishSpeaking()
  }

  // The loaded text itself is not kept by this screen.
  fun onSpeechTextLoaded(speechText: MediaContent3) {
  }

}
