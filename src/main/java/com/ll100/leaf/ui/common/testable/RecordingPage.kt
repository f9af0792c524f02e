/*
 * Records a spoken answer into a temporary WAV file under recordingDir, limited by a countdown of
 * answerTimeout seconds. applyTheme starts both the countdown and the recorder. The countdown
 * ending, or a click in the record state, stops the recorder. The stop listener then checks the
 * file, caches a converted copy under the question id and advances the controller. onPause and
 * onDestroy stop the recorder and drop it.
 */
package com.ll100.leaf.ui.common.testable

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.liulishuo.engzo.lingorecorder.LingoRecorder
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.Visibility
import com.ll100.leaf.vendor.speech.SpeechRecorder
import com.ll100.leaf.vendor.speech.RecordSession
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlin.math.abs

class RecordingPage(var question: Question, var recordingDir: File) : SpeakablePanelController() {

  /**
   * Set in applyTheme and cleared in onPause and onDestroy.
   */
  var recorder: LingoRecorder? = null

  override fun applyTheme(controller: TestablePageFragment) {
    super.applyTheme(controller)

    panel.showRecording()

    // answerTimeout must be non-null, and progress is given as countdownSeconds minus count, e.g.
    // 60 - 45 = 15 of 60.
    val countdownSeconds = question.answerTimeout!!
    CountdownTimer.startCountdownSeconds(countdownSeconds)
      .subscribe({ count -> panel.updateProgress(countdownSeconds - count, countdownSeconds) }, CountdownErrorHandler2, Action { recorder!!.stop() })
      .addToComposite(disposeBag)
    panel.observeClicks(QuestionSpeakablePanel.ButtonState.record).subscribe { recorder!!.stop() }.addToComposite(disposeBag)

    val targetPath = FileUtils.createTempFileIn(".wav", recordingDir).absolutePath
    recorder = LingoRecorder()
    recorder!!.setOnRecordStopListener(object : LingoRecorder.OnRecordStopListener {
      override fun onRecordStop(ex: Throwable?, result: LingoRecorder.OnRecordStopListener.Result) {
        val audioUrl = result.getOutputFilePath()
        // On a recorder error the output file is deleted, and the recording page is shown again
        // when the alert's observable emits.
        if (ex != null) {
          FileUtils.deleteFileByPath(audioUrl)
          controller.containerActivity.showErrorAlert(ex).subscribe(Consumer { controller.showRecordingPage(question) })
          return
        }

        // If the activity is finishing, the recording is left as it is and the page does not
        // advance.
        if (controller.containerActivity.isFinishing) return

        val fileSize = FileUtils.getFileSize(audioUrl)
        // An empty or missing file counts as a failed recording, so it is deleted and recording
        // restarts after the permission alert.
        if (fileSize <= 0) {
          FileUtils.deleteFileByPath(audioUrl)
          controller.containerActivity.showAlert("音频录制失败, 请开启录音权限重新跟读!")
            .subscribe(Consumer { controller.showRecordingPage(question) })
          return
        }

        val wavUrl = SpeechRecorder.convertToPcm(audioUrl)
        // The converted path, not the raw recording, is what gets cached under the question id.
        controller.audioCache.put(question.id, wavUrl)

        // Only server evaluation converts to M4A and submits: the local evaluator scores against the
        // input's evaluation answers, so an input without any goes to the server. The conversion runs
        // off the main thread while the page advances without waiting.
        if (question.inputs.first().evaluationAnswers.isEmpty()) {
          val answer = Answer(question.inputs.first())
          val m4aUrl = FileUtils.createTempFileIn(".m4a", recordingDir).absolutePath
          RecordSession.convertToM4a(FFmpeg.getInstance(controller.containerActivity.applicationContext), wavUrl, m4aUrl).map { url ->
            answer.localAudioUrl = m4aUrl
            answer.processor = Visibility.server
            val activity = controller.containerActivity
            activity.paperPageData.recordUserInput(answer)
            activity.answerSubmitter.queueChangedPages(activity)
          }.subscribeOn(Schedulers.io()).subscribe({ }, { if (answer.localAudioUrl != m4aUrl) FileUtils.deleteFileByPath(m4aUrl) })
        }

        controller.advance()
        panel.evaluatorVisualizerView.reset()
      }
    })
    // Only positive readings update the meter, each shown as its distance from 30, e.g. 12 gives
    // 18 and 45 gives 15.
    recorder!!.setOnVolumeListener({ decibelScale ->
      if (decibelScale > 0) panel.showVolume(abs(decibelScale - 30.0))
    })

    // Both listeners are attached before start, so stop and volume events from this recording
    // reach them.
    recorder!!.start(targetPath)
  }

  override fun onPause(controller: TestablePageFragment) {
    super.onPause(controller)
    recorder!!.stop()
    recorder = null
  }

  override fun onDestroy(controller: TestablePageFragment) {
    super.onDestroy(controller)
    recorder!!.stop()
    recorder = null
  }

}
