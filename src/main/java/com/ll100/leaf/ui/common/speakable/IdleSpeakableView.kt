/*
 * Idle panel state. It shows the count as 1/N and a start button. A click switches to a disabled
 * playing look and waits on the host's recording observable. A true value marks item 0 as
 * unplayed, and false restores the ready look.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_math.R

class IdleSpeakableView(context: Context) : EvaluatorPanel(context) {

  private fun showReadyState() {
    evaluatorPrompt.setText("点击按钮开始作业")
    evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
    evaluatorControlButton.isEnabled = true
  }

  private fun showPlayingState() {
    evaluatorPrompt.setText("正在播放课文")
    evaluatorControlButton.setImageResource(R.drawable.audio_pause_simple)
    evaluatorControlButton.isEnabled = false
  }

  override fun setup(viewModel: SpeakableHost) {
    super.setup(viewModel)

    evaluatorCount.text = "1/" + viewModel.itemCount()

    showReadyState()
    // flatMap merges each click's recording stream, so the button stays disabled until that stream
    // emits.
    RxView.clicks(evaluatorControlButton)
      .flatMap {
        showPlayingState()
        viewModel.observeRecording()
      }
      .subscribe{ b ->
        if (b!!) {
          viewModel.setItemPlayed(0, false)
        } else {
          showReadyState()
        }
      }
  }

}
