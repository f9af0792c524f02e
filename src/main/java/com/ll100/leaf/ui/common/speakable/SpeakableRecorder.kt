/*
 * Records the learner reading one clip, sends it to the speech evaluator, and reports progress and
 * volume. startRecording starts a 100 ms timer measured against a limit of 1.5 times the clip
 * duration. It also registers a listener that forwards volume and finishes on stop, then returns
 * the evaluation stream. stop() and finish() both dispose the timer and complete progress at 100,
 * so startRecording must run before stop.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.MediaClip
import com.ll100.leaf.vendor.speech.SpeechRecorder
import com.ll100.leaf.vendor.speech.SpeechResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.PublishSubject
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class SpeakableRecorder(private val speakableItem: MediaClip, private val evaluator: SpeechRecorder, private val level: Int, private val precision: BigDecimal, private val subjectCode: String) : RecordingSession {

  private val progressSubject = PublishSubject.create<Int>()
  private val volumeSubject = PublishSubject.create<Double>()
  /**
   * For example, a duration of 4 gives a limit of 6, compared against timer seconds.
   */
  private val timeLimit = speakableItem.duration!! * 1.5
  private var timerDisposable: Disposable? = null

  override fun stop() {
    finish()
    evaluator.stopRecording()
  }

  override fun progress(): PublishSubject<Int> {
    return progressSubject
  }

  override fun volume(): PublishSubject<Double> {
    return volumeSubject
  }

  private object TickToSeconds : Function<Long, Double> {
    override fun apply(times: Long): Double {
      return times / 10.0
    }
  }

  private object TimerErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {}
  }

  fun startRecording(): Observable<SpeechResult> {
    // Each tick counts a tenth of a second, so at 3.0 of a 6.0 limit progress is 50. Once the time
    // passes the limit, takeUntil completes and stop() runs.
    timerDisposable = Observable.interval(100, TimeUnit.MILLISECONDS)
        .map(TickToSeconds)
        .takeUntil { it > timeLimit }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            { progressSubject.onNext((it / timeLimit * 100).toInt()) },
            TimerErrorIgnorer,
            { stop() }
        )

    evaluator.setSpeechStatusListener(object : SpeechRecorder.SpeechStatusListener {
      override fun onVolumeChanged(volume: Double) {
        volumeSubject.onNext(volume)
      }

      override fun onRecordingStopped() {
        finish()
      }
    })

    return evaluator.evaluate(speakableItem.content!!, level, precision, subjectCode)
        .doOnError { stop() }
  }

  private fun finish() {
    disposeTimer()
    progressSubject.onNext(100)
    progressSubject.onComplete()
  }

  private fun disposeTimer() {
    timerDisposable!!.dispose()
  }

}
