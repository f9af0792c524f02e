/*
 * Sets the panel up as a prompt to start recording: the control button opens the host's results
 * panel, and the left button marks the current item as played again.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import com.ll100.bang_math.R

class RecordEvaluatorPanel(context: Context) : EvaluatorPanel(context) {

    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)

        updateCount(viewModel)
        evaluatorPrompt.text = "点击话筒开始跟读录音"
        evaluatorControlButton.setImageResource(R.drawable.ic_recording_simple)
        evaluatorControlButton.setOnClickListener {
            viewModel.showResultsPanel()
        }

        // Takes the index when setup runs, so the left button always targets this item.
        val index = viewModel.currentIndex
        showText(evaluatorLeftButton, "重听播放课文")
        subscribeClick(evaluatorLeftButton) { viewModel.setItemPlayed(index, true) }
    }
}
