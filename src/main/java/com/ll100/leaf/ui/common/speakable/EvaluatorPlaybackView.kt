/*
 * Plays back the learner's recordings and lets them submit the result. setup disables the control
 * button, shows a waiting prompt and loads the entries; on success setupControls resets the panel
 * and wires the buttons, and on error the message is shown. The right button's tag holds the
 * current PlayerEvent, so the click handler and the player's event stream share one piece of
 * state. playEntries creates the player, stores it in the field, subscribes to its streams and
 * only then starts it.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import com.ll100.bang_math.R
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.utils.PlayerEvent
import io.reactivex.functions.Consumer

class EvaluatorPlaybackView(context: Context) : EvaluatorPanel(context) {
    /**
     * Assigned in playEntries. The pause and resume branches dereference it with !!, which is
     * reached only after a player event has set the tag to PLAYING or PAUSED.
     */
    private var player: SpeakablePlayer? = null

    private fun showPausedState() {
        evaluatorRightButton.tag = PlayerEvent.PAUSED
        evaluatorRightButton.text = "继续播放"
        evaluatorPrompt.text = "录音播放已暂停"
    }

    private fun showPlayingState() {
        evaluatorRightButton.tag = PlayerEvent.PLAYING
        evaluatorRightButton.text = "暂停播放"
        evaluatorPrompt.text = "正在播放录音"
    }

    private fun updateCount(index: Int?, entries: List<RecordingAssessment>) {
        // The index is zero-based, so index 2 of 5 entries shows "3/5". A null index throws.
        evaluatorCount.text = "${index!! + 1}/${entries.size}"
    }

    private fun resetUi() {
        evaluatorPrompt.text = "上传跟读录音"
        evaluatorProgress.progress = 0
        evaluatorCount.text = ""
        evaluatorControlButton.isEnabled = true
        // An ENDED tag makes the next right-button tap start a fresh playEntries run.
        evaluatorRightButton.tag = PlayerEvent.ENDED
        showText(evaluatorRightButton, "播放录音")
    }

    private fun showRecordError(message: String?) {
        evaluatorPrompt.text = "合成音频失败, 请重新开始跟读! ($message)"
    }

    private fun setupControls(viewModel: SpeakableHost, entries: List<RecordingAssessment>) {
        resetUi()
        subscribeClick(evaluatorControlButton) {
            viewModel.submitEntries(entries).subscribe({
            }, {
            })
        }
        subscribeClick(evaluatorRightButton) {
            // Dispatches on the tag state: ENDED starts playback, PLAYING pauses and PAUSED
            // resumes.
            if (PlayerEvent.ENDED == evaluatorRightButton.tag) {
                playEntries(viewModel, entries)
            } else if (PlayerEvent.PLAYING == evaluatorRightButton.tag) {
                player!!.pause()
            } else if (PlayerEvent.PAUSED == evaluatorRightButton.tag) {
                // A tap in the paused state resumes.
                player!!.resume()
            }
        }
    }

    fun playEntries(viewModel: SpeakableHost, entries: List<RecordingAssessment>) {
        val evaluator = viewModel.evaluator!!
        val uri = Uri.fromFile(evaluator.cachedRecordFile)

        val player = viewModel.startRecording(entries, uri).apply {
            this@EvaluatorPlaybackView.player = this
        }

        player.volume().subscribe(Consumer {
            // Scales each emitted value against the player's duration into the progress bar's
            // percentage.
            evaluatorProgress.progress = (it / this.player!!.duration!! * 100).toInt()
        })

        // Each emission is the current entry index. Completion or error returns the panel to its
        // idle state.
        player.progress().subscribe({ updateCount(it, entries) }, { resetUi() }, { resetUi() })

        player.events().subscribe( Consumer {
            if (it == PlayerEvent.PLAYING) { showPlayingState() }
            if (it == PlayerEvent.ENDED) { resetUi() }
            if (it == PlayerEvent.PAUSED) { showPausedState() }
        }, Consumer {
            resetUi()
        })

        // Started last, so every handler above is attached before playback begins.
        player.start()
    }

    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)

        // Stays disabled until the entries load, because resetUi is what enables it again.
        evaluatorControlButton.isEnabled = false
        evaluatorControlButton.setImageResource(R.drawable.ic_arrow_up)

        showText(evaluatorLeftButton, "重新跟读")
        evaluatorPrompt.text = "正在处理音频请稍等..."

        viewModel.loadSpeakableEntries().subscribe(Consumer{ entries ->
            setupControls(viewModel, entries)
        }, Consumer{ error ->
            showRecordError(error.message)
        })

        subscribeClick(evaluatorLeftButton) {
            viewModel.finishSpeaking()
        }
    }
}
