/*
 * Runs a textbook read-aloud homework screen on BaseSpeakableActivity. It loads and binds the
 * courseware text and fetches the speakable record for the homework record. Before speech starts,
 * it readies only the speech engine, with no audio player involved. Changing items highlights the
 * new one and returns to the recording view, while playAll switches to the audio evaluator panel.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.AudioQuestionRequest
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.RecordingSpeakableView
import com.ll100.leaf.ui.common.speakable.AudioEvaluatorPanel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class SpeechTextActivity : BaseSpeakableActivity() {

  override fun onInitialize(savedInstanceState: Bundle?) {
    super.onInitialize(savedInstanceState)
    setPageTitle("课本朗读")
    setLoadingMessage("正在加载数据...")
    initViews()
    loadData()
    controlPanel().showTitle("课本朗读")
  }

  override fun loadCoursewareData(): Observable<String> {
    val request = SpeechTextRequest()
    request.prepare().courseware(assignment().courseware)
    // Only binds the response text. The emitted "OK" marks completion.
    return invokeRequestBackground(request).map {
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

  override fun onItemChanged(position: Int, selected: Boolean) {
    highlightItem(position)

    // Reselects currentPosition() rather than the position argument, with selected false.
    selectItem(currentPosition(), false)
    setState(RecordingSpeakableView(this))
  }

  override fun prepareSpeech(): Observable<Boolean> {
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    speechRecognizer()!!.reset()

    // Emits exactly one Boolean and completes: true once the engine has emitted, or false after
    // handleError. It never signals an error itself.
    return Observable.create<Boolean> { subscriber ->
      initSpeechEngine()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          controlPanel().onPrepared()
          subscriber.onNext(true)
          subscriber.onComplete()
        }, {
          handleError(it)
          subscriber.onNext(false)
          subscriber.onComplete()
        })
    }
  }

  override fun createItemView(position: Int): SpeakableController {
    // Any call ends in NotImplementedError, so this screen depends on createItemView not being
    // called.
    throw NotImplementedError("should never invoke!")
  }

  override fun resetState() {
    // Scores are emptied before the base reset runs.
    setScores(HashMap<String, Double>(), ArrayList<String>())
    super.resetState()
  }

  override fun playAll() {
    selectItem(currentPosition(), true)
    setState(AudioEvaluatorPanel(this))
  }
}
