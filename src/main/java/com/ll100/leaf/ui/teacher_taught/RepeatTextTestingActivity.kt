/*
 * Loads a repeat-after-me text, plays its audio clip by clip, and switches to recording and
 * scoring panels as playback ends. loadPage fetches the text with the courseware token and stores
 * it in speakableText. observeRecording then loads that text's audio into audioPlayer before
 * recording can start. Each entry becomes a PlaybackController whose finished progress stream
 * opens the record panel. setItemPlayed, refreshPage and finishSpeaking move the shared
 * currentIndex and recording progress through the base class.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import android.view.WindowManager
import androidx.core.net.toUri
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.ui.common.speakable.CoursewareEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.PlaybackController
import com.ll100.leaf.ui.common.speakable.RecordEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.ScoredSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class RepeatTextTestingActivity : TeacherStudySpeakableTextActivity() {
  override fun loadPage(): Observable<String> {
    val form = RepeatTextRequest().apply {
      useRepeatTextEndpoint()
      setToken(courseware.token)
    }
    // The emitted "OK" carries no data; subscribers only need to know the text was stored by
    // speakableText.
    return request(form).map { repeatText ->
      speakableText = repeatText
      "OK"
    }
  }

  override fun observeRecording(): Observable<Boolean> {
    // Keeps the screen awake during the recording session; this class adds the flag but does not
    // clear it.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // The !! throws if the base class has not created evaluator yet, so this must run after it
    // exists; reset clears the previous result before new audio loads.
    with(evaluator!!) {
      reset()
    }
    // The load starts only on subscription and always completes after a single value, so load
    // errors never reach the subscriber as onError.
    return Observable.create<Boolean> { subscriber ->
      // emits true once the audio is loaded, false on failure
      audioPlayer
        .loadAudio(this, speakableText.mediaUrl?.toUri())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          subscriber.onNext(true)
          subscriber.onComplete()
        }, {
          // The failure is shown here and then turned into a false value, not into an error.
          showError(it)
          subscriber.onNext(false)
          subscriber.onComplete()
        })
    }
  }

  override fun getEntryView(index: Int): SpeakableController {
    // Assumes every item is a MediaClip; any other type throws ClassCastException here.
    val speakable = speakableItems[index] as MediaClip
    val controller = PlaybackController(speakable, audioPlayer)
    // An error while playing ends the activity, while a progress error below only shows a message.
    controller.playingStream().subscribe({}) {
      showErrorAndFinish(it)
    }
    controller.progressStream().subscribe({}, {
      showError(it)
    }) {
      // The third lambda runs when the progress stream completes, so finishing a clip's playback
      // opens the record panel.
      switchPanel(RecordEvaluatorPanel(this@RepeatTextTestingActivity))

    }
    // The base class can call pendingCancel to pause this clip; each new entry replaces the
    // previous handler.
    this.pendingCancel = { controller.pause() }
    // withCurrent false reports progress up to this index without counting it as done; refreshPage
    // later passes true.
    notifyRecordingProgress(index, withCurrent = false, subscribed = true)
    return controller
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)
    setToolbarTitle("课本跟读")
  }

  override fun refreshPage() {
    notifyRecordingProgress(currentIndex, withCurrent = true, subscribed = true)
    switchPanel(ScoredSpeakableView(this))
  }

  override fun setItemPlayed(index: Int, seek: Boolean) {
    // Seeking is optional, so selecting an item without seek keeps the current playback position.
    if (seek) {
      val speakable = speakableItems[index] as MediaClip
      audioPlayer.seekToSeconds(speakable.time)
    }
    currentIndex = index
    switchPanel(CoursewareEvaluatorPanel(this))
  }

  override fun finishSpeaking() {
    // Empty maps and lists signal that recording is over, before the base class finishes.
    publishPositionsChanged(hashMapOf(), arrayListOf(), subscribed = true)
    super.finishSpeaking()
  }

}
