/*
 * Drives an on-demand recording playback inside the shared evaluator panel, using the control
 * button's tag as a three-state switch between ENDED, PLAYING and PAUSED. A click in ENDED calls
 * loadAndPlay, which asks the host to build a player, subscribes its streams to the progress bar,
 * counter and state views, and then starts it. Clicks in PLAYING or PAUSED toggle the stored
 * player. Any error on the event stream or the status stream returns the panel to the ENDED state,
 * so the next click starts over.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import android.view.View
import com.ll100.bang_math.R
import com.ll100.leaf.utils.PlayerEvent

class AudioEvaluatorPanel(context: Context) : EvaluatorPanel(context) {
    /**
     * Holds the player from the most recent loadAndPlay; pause and resume clicks dereference it,
     * and they can only happen after a load has set it.
     */
    private var playback: SpeakablePlayer? = null

    private fun parseAudioUri(viewModel: SpeakableHost): Uri {
        return Uri.parse(viewModel.settings!!.audioUrl())
    }

    private fun loadAndPlay(viewModel: SpeakableHost) {
        val audioUri = parseAudioUri(viewModel)
        val settings = viewModel.settings!!
        val clips = viewModel.startRecording(settings.entries, audioUri)
        playback = clips
        clips.volume().subscribe {
            // Converts the emitted value into a percentage of the clip duration for the progress
            // bar.
            val percent = (it / playback!!.duration!! * 100).toInt()
            evaluatorProgress.progress = percent
        }
        clips.progress().subscribe {
            // The emitted index is zero-based, so item 0 of 5 shows as "1/5".
            evaluatorCount.text = "${it + 1}/${viewModel.itemCount()}"
        }
        // Each block below reacts to a single event; other events leave the views unchanged.
        clips.events().subscribe({
            when (it) {
                PlayerEvent.PLAYING -> showPlayingState()
                else -> {}
            }
            when (it) {
                PlayerEvent.ENDED -> showEndedState()
                else -> {}
            }
            when (it) {
                PlayerEvent.PAUSED -> showPausedState()
                else -> {}
            }
        }, {
            showEndedState()
        })
        // Sets the counter before the first progress emission so it never starts out blank.
        evaluatorCount.text = "1/${viewModel.itemCount()}"
        showPlayingState()
        // Blocks further clicks until the status stream emits or fails; either outcome re-enables
        // the button.
        evaluatorControlButton.isEnabled = false
        clips.status().subscribe({
            evaluatorControlButton.isEnabled = true
        }, {
            evaluatorControlButton.isEnabled = true
            showEndedState()
        })
        clips.start()
    }

    private fun showEndedState() {
        evaluatorProgress.progress = 0
        evaluatorPrompt.text = "点击按钮播放录音"
        evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
        evaluatorControlButton.setTag(PlayerEvent.ENDED)
        evaluatorCount.text = ""
    }

    private fun showPausedState() {
        evaluatorPrompt.text = "点击继续播放"
        evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
        evaluatorControlButton.setTag(PlayerEvent.PAUSED)
    }

    private fun showPlayingState() {
        evaluatorCount.visibility = View.VISIBLE
        evaluatorPrompt.text = "正在播放录音"
        evaluatorControlButton.setImageResource(R.drawable.audio_pause_simple)
        evaluatorControlButton.setTag(PlayerEvent.PLAYING)
    }

    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)

        showEndedState()
        subscribeClick(evaluatorControlButton) {
            // Dispatches on the tag that the last show*State call wrote, so every state method
            // must set a tag.
            when (evaluatorControlButton.getTag()) {
                PlayerEvent.ENDED -> loadAndPlay(viewModel)
                PlayerEvent.PLAYING -> {
                    showPausedState()
                    playback!!.pause()
                }
                PlayerEvent.PAUSED -> {
                    showPlayingState()
                    playback!!.resume()
                }
            }
        }
    }
}
