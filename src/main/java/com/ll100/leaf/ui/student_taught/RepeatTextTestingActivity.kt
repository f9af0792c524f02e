/*
 * Runs the recording session for a text courseware on SpeakableStudyActivity2. loadPage fetches
 * and stores the speakable text. observeRecording keeps the screen on, resets the evaluator and
 * reports whether the audio loaded. Each entry view wraps a MediaClip in a PlaybackController, and
 * when its progress stream completes the screen switches to the record evaluator panel.
 * setItemPlayed can seek the audio to a clip and then shows the courseware evaluator panel. Every
 * progress notification carries whether the account is subscribed to the courseware's ticket code.
 */
package com.ll100.leaf.ui.student_taught

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.RepeatTextRequest2
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.ui.common.speakable.CoursewareEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.PlaybackController
import com.ll100.leaf.ui.common.speakable.RecordEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.ScoredSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class RepeatTextTestingActivity : SpeakableStudyActivity2() {

  override fun loadPage(): Observable<String> {
    scoreType = courseware.standard
    val request = RepeatTextRequest2()
    request.setPath()
    request.setToken(courseware.token)
    return request(request).map {
      speakableText = it
      "OK"
    }
  }

  override fun observeRecording(): Observable<Boolean> {
    super.observeRecording()
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // The double-bang throws if the base class has not created the evaluator by the time recording
    // starts.
    val recordSession = evaluator!!
    recordSession.reset()

    // The audio loads only on subscription. A load error is shown and reported as false followed
    // by completion, so the error never reaches downstream.
    val current = Observable.create<Boolean> { subscriber ->
      audioPlayer.loadAudio(this, speakableText.mediaUrl?.let { Uri.parse(it) }).observeOn(AndroidSchedulers.mainThread()).subscribe(CompleteOnSignalConsumer(subscriber), {
        showError(it)
        subscriber.onNext(false)
        subscriber.onComplete()
      })
    }
    return current
  }

  override fun refreshPage() {
    notifyRecordingProgress(currentIndex, true, this.account.subscribed(courseware.ticketCode))
    switchPanel(ScoredSpeakableView(this))
  }

  override fun setItemPlayed(index: Int, seek: Boolean) {
    if (seek) {
      // Every speakable item must be a MediaClip or the cast throws. The seek goes to that clip's
      // time in seconds.
      val clip = speakableItems[index] as MediaClip
      audioPlayer.seekToSeconds(clip.time)
    }
    currentIndex = index
    switchPanel(CoursewareEvaluatorPanel(this))
  }

  override fun getEntryView(index: Int): SpeakableController {
    val item = speakableItems[index] as MediaClip
    val current = PlaybackController(item, audioPlayer)
    current.playingStream().subscribe(IgnoreBooleanConsumer) { this.showErrorAndFinish(it) }
    current.progressStream().subscribe(IgnoreIntegerConsumer, { showError(it) }, {
      switchPanel(RecordEvaluatorPanel(this))
    })
    // Stores the cancel action so that the base class can pause this clip's playback.
    pendingCancel = { current.pause() }
    notifyRecordingProgress(index, false, this.account.subscribed(this.courseware.ticketCode))
    return current
  }

  override fun finishSpeaking() {
    // Publishes empty positions before the base finish runs.
    publishPositionsChanged(HashMap(), ArrayList<Map<String, Any>>(), this.account.subscribed(this.courseware.ticketCode))
    super.finishSpeaking()
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    setToolbarTitle("课本跟读")
  }
}
