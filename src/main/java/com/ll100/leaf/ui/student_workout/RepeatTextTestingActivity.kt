/*
 * Runs a repeat-after-audio test. loadPage fetches a MediaElement by the homework's courseware
 * token and stores it as repeat text, courseware and speakable text; onSafeCreate starts the
 * speech engine and the loading. observeRecording loads that element's audio and emits a single
 * true or false. For each selected item, getEntryView builds a PlaybackController for its clip,
 * and when the clip's progress completes it switches to the record panel. Item changes, refreshes
 * and finishing all report the subject's subscription state.
 */
package com.ll100.leaf.ui.student_workout

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.RepeatTextRequest2
import com.ll100.leaf.dialog.AccountReminderDialog
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.model.MediaElement
import com.ll100.leaf.ui.common.speakable.CoursewareEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.PlaybackController
import com.ll100.leaf.ui.common.speakable.RecordEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.ScoredSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.ArrayList
import java.util.HashMap

class RepeatTextTestingActivity : SpeakableHomeworkActivity() {
  internal lateinit var repeatText: MediaElement

  override fun loadPage(): Observable<String> {
    val request = RepeatTextRequest2()
    request.setPath()
    request.setToken(homework.coursewareToken)
    // After the fields are set, the loaded element maps to the string OK, so subscribers learn
    // only that loading succeeded.
    return request(request).map({
      repeatText = it

      courseware = it
      speakableText = it
      // The cast holds only while the line above has just set courseware to this same
      // MediaElement.
      scoreType = (courseware as MediaElement).standard
      "OK"
    })
  }

  override fun observeRecording(): Observable<Boolean> {
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // Clears the evaluator before each new session; a null evaluator throws here.
    evaluator!!.reset()

    // Emits one value and then completes: true once the audio loads, or false after the error is
    // shown. A null mediaUrl passes a null Uri to loadAudio.
    return Observable.create<Boolean>({ subscriber ->
      audioPlayer.loadAudio(this, repeatText.mediaUrl?.let { Uri.parse(it) })
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(TrueCompletingConsumer(subscriber), Consumer {
            showError(it)
            subscriber.onNext(false)
            subscriber.onComplete()
          })
    })
  }

  override fun getEntryView(index: Int): SpeakableController {
    val clip = speakableItems.get(index) as MediaClip
    val controller = PlaybackController(clip, audioPlayer)
    // Play-state values are ignored; a playback error goes to showErrorAndFinish.
    controller.playingStream().subscribe(NoopBooleanConsumer, Consumer { this.showErrorAndFinish(it) })
    // Progress ticks are ignored, and errors are shown. When the progress stream completes, the
    // screen switches to RecordEvaluatorPanel.
    controller.progressStream().subscribe(NoopIntegerConsumer, Consumer { this.showError(it) }, Action {
      this@RepeatTextTestingActivity.switchPanel(RecordEvaluatorPanel(this))
    })

    // A later cancel pauses this clip; each new entry view replaces the previous handler.
    pendingCancel = { controller.pause() }

    // Passes false as the second argument, whereas refreshPage passes true for the same index.
    notifyRecordingProgress(index, false, account.subscribed(subject.ticketCode))

    return controller
  }

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    setToolbarTitle("课本跟读")

    showProgress("正在加载数据...")

    initSpeechEngine()
    loadContent()
  }

  /**
   * Reports the current index with true, then shows the scored view.
   */
  override fun refreshPage() {
    notifyRecordingProgress(currentIndex, true, account.subscribed(subject.ticketCode))
    switchPanel(ScoredSpeakableView(this))
  }

  /**
   * Returns the subscription state for the subject's ticket code; when it is false, the reminder
   * dialog is also shown.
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
   * With seek set, the player jumps to the clip's time in seconds, so a clip with time 12 seeks to
   * 12 s. Without seek, the playback position is left unchanged.
   */
  override fun setItemPlayed(index: Int, seek: Boolean) {
    if (seek) {
      val clip = speakableItems.get(index) as MediaClip
      audioPlayer.seekToSeconds(clip.time)
    }

    currentIndex = index
    switchPanel(CoursewareEvaluatorPanel(this))
  }

  /**
   * Publishes empty position data before the base finish runs.
   */
  override fun finishSpeaking() {
    publishPositionsChanged(HashMap(), ArrayList<Map<String, Any>>(), account.subscribed(subject.ticketCode))
    super.finishSpeaking()
  }

}
