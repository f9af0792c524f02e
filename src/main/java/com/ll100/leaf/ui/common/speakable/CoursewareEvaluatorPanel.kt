/*
 * Shows playback of the host's current entry, driven by that entry's own view. It mirrors the
 * entry's progress and playing or paused signals in the panel, toggles pause and resume from the
 * control button, and ends the entry early from the right button. It subscribes to the entry's
 * streams before calling start, so no early emission is missed.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import com.ll100.bang_math.R
import com.ll100.leaf.utils.PlayerEvent

class CoursewareEvaluatorPanel(context: Context) : EvaluatorPanel(context) {
    private fun showPlayingState() {
        evaluatorPrompt.text = "正在播放课文"
        evaluatorControlButton.setImageResource(R.drawable.audio_pause_simple)
        evaluatorControlButton.setTag(PlayerEvent.PLAYING)
    }

    private fun showPausedState() {
        evaluatorPrompt.text = "点击继续播放"
        evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
        evaluatorControlButton.setTag(PlayerEvent.PAUSED)
    }

    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)

        showPlayingState()
        updateCount(viewModel)

        // Binds to the entry at currentIndex when setup runs; a later change of index does not
        // rebind.
        val itemView = viewModel.getEntryView(viewModel.currentIndex)
        itemView.progressStream().subscribe({ progress ->
            evaluatorProgress.progress = progress
        }, { error -> evaluatorProgress.progress = 0 })
        itemView.playingStream().subscribe({ event ->
            if (event) {
                showPlayingState()
            } else {
                showPausedState()
            }
        }, {})
        evaluatorControlButton.setOnClickListener {
            if (evaluatorControlButton.getTag() === PlayerEvent.PLAYING) {
                itemView.pause()
            } else {
                itemView.resume()
            }
        }
        showText(evaluatorRightButton, "跳过播放")
        // Skips the rest of the entry through finish, which completes its progress stream.
        evaluatorRightButton.setOnClickListener { itemView.finish() }

        itemView.start()
    }
}
