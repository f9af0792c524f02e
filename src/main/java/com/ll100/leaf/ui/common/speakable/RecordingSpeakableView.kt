/*
 * Recording panel state. It asks the host to grade the current item and gets back a
 * RecordingSession. That session's streams drive the progress bar and volume visualizer. When
 * progress completes, the panel switches to a processing look. Either of the two bound buttons
 * stops the session.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.view.View
import com.ll100.bang_math.R
import io.reactivex.functions.Consumer

class RecordingSpeakableView(context: Context) : EvaluatorPanel(context) {

  private fun showProcessing() {
    evaluatorPrompt.setText("正在处理音频数据...")
    evaluatorVisualizerView.clearVolumes()
    evaluatorRightButton.visibility = View.GONE
    evaluatorControlButton.setImageResource(R.drawable.ic_hourglass_half)
    evaluatorControlButton.isEnabled = false
  }

  override fun setup(viewModel: SpeakableHost) {
    super.setup(viewModel)

    updateCount(viewModel)
    evaluatorPrompt.setText("正在录音")

    val recordingSession = viewModel.gradeItem(viewModel.currentIndex)
    // Errors are swallowed by RecordingErrorIgnorer; only completion switches to the processing
    // look.
    recordingSession.progress().subscribe(
        { progress -> evaluatorProgress.progress = progress },
        RecordingErrorIgnorer,
        { showProcessing() })

    recordingSession.volume()
        .subscribe { volume -> evaluatorVisualizerView.addVolume(volume) }

    // hasNext() may return null; comparing to true treats null as having no next item.
    if (viewModel.hasNext() == true) {
      showText(evaluatorRightButton, "已读完, 下一句")
    } else {
      showText(evaluatorRightButton, "已读完")
    }
    evaluatorControlButton.setImageResource(R.drawable.ic_end_simple)

    bindClickPair(evaluatorControlButton, evaluatorRightButton) { recordingSession.stop() }
  }

  private object RecordingErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {}
  }
}
