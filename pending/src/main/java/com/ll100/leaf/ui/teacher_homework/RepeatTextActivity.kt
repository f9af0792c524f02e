/*
 * Runs a textbook read-along homework screen on BaseSpeakableActivity. It loads the courseware's
 * media element, binds its text and fetches the speakable record for the homework record. Before
 * speech starts, prepareSpeech waits for both the speech engine and the shared audio player to be
 * ready, and loads the element's media URL into that player. Each item is a MediaClip whose
 * playback, recording errors and reset go through a SpeakablePlayer. Selecting an item seeks the
 * shared player to the clip's time.
 */
package com.ll100.leaf.ui.teacher_homework

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.AudioQuestionRequest
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.MediaElement
import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.ui.common.speakable.CoursewareEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.AudioEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.PlayState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class RepeatTextActivity : BaseSpeakableActivity() {
  /**
   * Set only when loadCoursewareData emits. prepareSpeech reads it, so it throws
   * UninitializedPropertyAccessException if it runs before that.
   */
  lateinit var repeatText: MediaElement

  override fun onInitialize(savedInstanceState: Bundle?) {
    super.onInitialize(savedInstanceState)
    setPageTitle("课本跟读")
    setLoadingMessage("正在加载数据...")
    initViews()
    loadData()
    controlPanel().showTitle("课本跟读")
  }

  override fun loadCoursewareData(): Observable<String> {
    val request = RepeatTextRequest()
    request.prepare().courseware(assignment().courseware)
    // Keeps the element for prepareSpeech's media URL and binds its text. The emitted "OK" only
    // marks completion.
    return invokeRequestBackground(request).map {
      repeatText = it
      bindText(it)
      "OK"
    }
  }

  override fun loadRecords(): Observable<SpeakableRecord> {
    val request = AudioQuestionRequest()
    // Throws NullPointerException when there is no homework record.
    request.prepare().homeworkRecord(homeworkRecord()!!)
    return invokeRequestBackground(request)
  }

  override fun prepareSpeech(): Observable<Boolean> {
    super.prepareSpeech()
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    speechRecognizer()!!.reset()

    // The created observable never signals an error. Either outcome emits one Boolean, true when
    // ready or false after handleError, and then completes.
    return Observable.create<Boolean> { subscriber ->
      Observable.zip(
          initSpeechEngine(),
          AudioPlayerEvents.observe(audioPlayer(), PlayState.PREPARED).take(1L),
          OkCombiner)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              // Reached once the engine has emitted and the player has reported PREPARED. take(1)
              // keeps only the first PREPARED event.
              controlPanel().onPrepared()
              subscriber.onNext(true)
              subscriber.onComplete()
            }, {
              handleError(it)
              subscriber.onNext(false)
              subscriber.onComplete()
            })
      // start loading the audio; the zip above waits for it to be prepared
      audioPlayer().load(repeatText.mediaUrl?.let { Uri.parse(it) })
    }
  }

  override fun createItemView(position: Int): SpeakableController {
    // Items are expected to be MediaClip; any other type throws ClassCastException.
    val homeworkItem = items()[position] as MediaClip
    // Each item's player shares the activity's single audio player with its clip.
    val speakablePlayer = SpeakablePlayer(homeworkItem, audioPlayer())

    // Recording errors are only shown as warnings and are not passed to handleError.
    speakablePlayer.recordEvents().subscribe({}, {
      showWarning(it)
    })

    // Completed playback moves the screen to the recording view.
    speakablePlayer.playEvents().subscribe({}, {
      handleError(it)
    }, {
      setState(RecordingSpeakableView(this@RepeatTextActivity))
    })

    // Reset resumes this item's player.
    setOnReset(SpeakableResetAction(speakablePlayer))
    selectItem(position, false)

    return speakablePlayer
  }

  override fun resetState() {
    // Scores are emptied before the base reset runs.
    setScores(HashMap<String, Double>(), ArrayList<String>())
    super.resetState()
  }

  override fun playAll() {
    // playAll passes selected as true, where createItemView passes false.
    selectItem(currentPosition(), true)
    setState(AudioEvaluatorPanel(this))
  }

  override fun onItemChanged(position: Int, selected: Boolean) {
    // Only a selected item moves the shared player to its clip's time. Highlighting and the
    // evaluator panel apply either way.
    if (selected) {
      val homeworkItem = items()[position] as MediaClip
      audioPlayer().seekTo(homeworkItem.time)
    }

    highlightItem(position)
    setState(CoursewareEvaluatorPanel(this))
  }
}
