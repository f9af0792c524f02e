package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_math.R
import io.reactivex.Observable
import java.math.BigDecimal

/**
 * Answer panel of a speaking question page. The control button carries a ButtonState tag that
 * says what the next tap does; page controllers listen for taps in the states they handle.
 */
class QuestionSpeakablePanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EvaluatorPanel(context, attrs) {

    enum class ButtonState {
        play, pause, waiting, record, retry
    }

    var buttonTag: ButtonState = ButtonState.play
        @JvmName("assignButtonTag")
        set(value) {
            field = value
            evaluatorControlButton.setImageResource(iconOf(value))
        }

    var promptText: String
        get() = evaluatorPrompt.text.toString()
        @JvmName("assignPromptText")
        set(value) {
            evaluatorPrompt.text = value
        }

    private fun iconOf(state: ButtonState): Int {
        return when (state) {
            ButtonState.play -> R.drawable.audio_start_simple
            ButtonState.pause -> R.drawable.audio_pause_simple
            ButtonState.waiting -> R.drawable.ic_hourglass_half
            ButtonState.record -> R.drawable.ic_end_simple
            ButtonState.retry -> R.drawable.ic_recording_simple
        }
    }

    fun setButtonTag(state: ButtonState) {
        buttonTag = state
    }

    fun setPromptText(text: String) {
        promptText = text
    }

    fun showPrompt(text: String) {
        evaluatorPrompt.visibility = View.VISIBLE
        promptText = text
    }

    /**
     * Emits the state the control button was in when tapped, for taps in one of the given states.
     */
    fun observeClicks(vararg states: ButtonState): Observable<ButtonState> {
        return RxView.clicks(evaluatorControlButton)
            .map { buttonTag }
            .filter { states.contains(it) }
    }

    fun actionButtonTap(state: ButtonState): Observable<ButtonState> {
        return observeClicks(state)
    }

    fun showButton(button: Button, text: String) {
        showText(button, text)
    }

    fun showLeftButton(text: String) {
        showText(evaluatorLeftButton, text)
    }

    fun hideLeftButton() {
        evaluatorLeftButton.visibility = View.GONE
    }

    /**
     * Recording has started: the prompt says so and the volume bars start empty.
     */
    fun showRecording() {
        showPrompt("正在录音, 请作答")
        evaluatorLeftButton.visibility = View.GONE
        evaluatorRightButton.visibility = View.GONE
        evaluatorVisualizerView.visibility = View.VISIBLE
        evaluatorVisualizerView.clearVolumes()
        buttonTag = ButtonState.record
    }

    /**
     * Shows the part done as a percentage of the whole, e.g. 15 of 60 seconds as 25.
     */
    fun updateProgress(current: Number, total: Number) {
        val totalValue = total.toDouble()
        evaluatorProgress.progress = if (totalValue > 0) {
            (current.toDouble() / totalValue * 100).toInt().coerceIn(0, 100)
        } else {
            0
        }
    }

    /**
     * Counts down the preparation time before recording, with the progress bar running down.
     */
    fun showPreparing(remaining: Number, total: BigDecimal) {
        val seconds = Math.ceil(remaining.toDouble()).toInt()
        showPrompt("请准备答题, ${seconds}秒后开始录音")
        updateProgress(remaining, total)
    }

    fun showVolume(volume: Double) {
        evaluatorVisualizerView.addVolume(volume)
    }
}
