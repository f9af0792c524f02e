/*
 * Shows a playback control for a speakable item: one button, a progress bar, a prompt and current
 * and total time labels. setup puts the view in the ready state and wires the button, whose tag
 * decides each click: ENDED starts a new session through bindPlayback, PLAYING pauses it and
 * PAUSED resumes it. bindPlayback gets a SpeakablePlayer from the host, subscribes to its volume,
 * progress, events and status streams, and only then calls start. Only the three show*State
 * methods write the tag, so the look of the view and the click dispatch stay in step.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_math.R
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.PlayerEvent
import io.reactivex.functions.Consumer
import kotterknife.bindView

class SpeakableAudioLayout(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    lateinit var audioPlayer: AudioPlayer
    /**
     * Null until the first click in the ENDED state, then replaced on each restart. The pause and
     * resume branches assert it non-null, which holds because the tag only becomes PLAYING or
     * PAUSED once bindPlayback has assigned it.
     */
    private var playbackSession: SpeakablePlayer? = null

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.layout_speakable_audio, this)
    }

    val evaluatorControlButton: ImageButton by bindView(R.id.homework_textable_control)
    val evaluatorProgress: ProgressBar by bindView(R.id.homework_textable_progress)
    val evaluatorPrompt: TextView by bindView(R.id.audio_layout_title)
    val totalTimeTextView: TextView by bindView(R.id.study_textable_total_time)
    val currentTimeTextView: TextView by bindView(R.id.study_textable_current_time)

    fun setup(viewModel: SpeakableHost) {
        // Sets the tag to ENDED before any click. Without this the tag would be null and a click
        // would match no branch.
        showReadyState()

        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_start_simple)

        // The button's tag holds the current playback state
        onClickAction(evaluatorControlButton) {
            when (evaluatorControlButton.tag) {
                PlayerEvent.ENDED -> bindPlayback(viewModel)
                PlayerEvent.PLAYING -> playbackSession!!.pause()
                PlayerEvent.PAUSED -> playbackSession!!.resume()
            }
        }
    }

    /**
     * Errors on the click stream go to IGNORE_ERROR and are dropped rather than rethrown.
     */
    fun onClickAction(view: View, action: () -> Unit) {
        RxView.clicks(view)
                .subscribe(ActionConsumer<Any>(action), IgnoreErrorConsumer.IGNORE_ERROR)
    }

    /**
     * Adapts a no-argument lambda to an RxJava Consumer and discards the emitted value.
     */
    private class ActionConsumer<T>(private val action: () -> Unit) : Consumer<Any> {
        override fun accept(value: Any?) {
            action.invoke()
        }
    }

    private class IgnoreErrorConsumer<T> : Consumer<Throwable> {
        override fun accept(value: Throwable?) {
        }

        companion object {

            val IGNORE_ERROR = IgnoreErrorConsumer<Throwable>()
        }
    }

    private class IgnoreIntegerConsumer<T> : Consumer<Int> {
        override fun accept(value: Int?) {

        }
        companion object {

            val IGNORE_INTEGER = IgnoreIntegerConsumer<Int>()
        }
    }

    private fun bindPlayback(viewModel: SpeakableHost) {
        val audioUri = audioUri(viewModel)
        // Each start builds a new session from the host's settings entries and audio URI. Settings
        // must be non-null here and in audioUri.
        playbackSession = viewModel.startRecording(viewModel.settings!!.entries, audioUri)

        playbackSession!!
                .volume()
                .subscribe(Consumer<Double> {
                    currentTimeTextView.text = DateFormatUtils.formatMinuteSecond(it.toLong())

                    totalTimeTextView.text = DateFormatUtils.formatMinuteSecond(playbackSession!!.duration!!.toLong())
                    // Percentage of position over duration, for example 30 / 120 * 100 = 25.
                    // Duration must already be non-null when volume emits.
                    evaluatorProgress.progress = (it / playbackSession!!.duration!! * 100.toDouble()).toInt()
                })

        // Entry progress updates are subscribed to but ignored.
        playbackSession!!.progress().subscribe(IgnoreIntegerConsumer.IGNORE_INTEGER)

        // Maps player events to view states, which also rewrites the tag for the next click. An
        // error on this stream resets the view to ready.
        playbackSession!!.events().subscribe(Consumer<PlayerEvent> {
            if (it == PlayerEvent.PLAYING) {
                showPlayingState()
            }
            if (it == PlayerEvent.ENDED) {
                showReadyState()
            }
            if (it == PlayerEvent.PAUSED) {
                showPausedState()
            }
        }, Consumer<Throwable> { throwable ->
            showReadyState()
        })

        // Shows the playing state at once rather than waiting for the PLAYING event.
        showPlayingState()

        // The button stays disabled until status() succeeds or fails, so a click cannot reach
        // pause or resume before the player is ready; both outcomes enable it again.
        evaluatorControlButton.isEnabled = false

        playbackSession!!
                .status()
                .subscribe({
                    evaluatorControlButton.setEnabled(true)
                }, { throwable ->
                    evaluatorControlButton.setEnabled(true)
                    showReadyState()
                })

        // Called last so every subscription is in place before the session can emit.
        playbackSession!!.start()
    }

    /**
     * Resets progress and current time but leaves the total time label showing the last duration.
     */
    private fun showReadyState() {
        evaluatorProgress.progress = 0
        currentTimeTextView.text = DateFormatUtils.formatMinuteSecond(0)
        evaluatorPrompt.text = "点击按钮播放录音"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_start_simple)
        evaluatorControlButton.tag = PlayerEvent.ENDED
    }

    private fun showPausedState() {
        evaluatorPrompt.text = "点击继续播放"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_resume_simple)
        evaluatorControlButton.tag = PlayerEvent.PAUSED
    }

    private fun showPlayingState() {
        evaluatorPrompt.text = "正在播放录音"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.audio_pause_simple)
        evaluatorControlButton.tag = PlayerEvent.PLAYING
    }

    /**
     * Builds the Uri from the settings' audioUrl, with settings asserted non-null.
     */
    private fun audioUri(viewModel: SpeakableHost): Uri {
        val audioQuestion = viewModel.settings!!
        return Uri.parse(audioQuestion.audioUrl())
    }
}
