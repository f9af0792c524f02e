/*
 * Provides the base layout and the shared helpers for every evaluator panel: view bindings, score
 * text, click wiring and the item counter. Subclasses call super.setup first and then configure
 * the bound views for their own mode.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_math.R
import com.ll100.leaf.utils.AccuracyFormatter
import java.math.BigDecimal
import kotterknife.bindView

open class EvaluatorPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    /**
     * These bindings look up their views lazily, so they only resolve after the layout below has
     * been inflated into this view.
     */
    val evaluatorProgress: ProgressBar by bindView(R.id.repeat_text_monitor_progress)
    val evaluatorPrompt: TextView by bindView(R.id.repeat_text_monitor_prompt)
    val evaluatorRightButton: Button by bindView(R.id.repeat_text_monitor_right)
    val evaluatorLeftButton: Button by bindView(R.id.repeat_text_monitor_left)
    val evaluatorControlButton: ImageButton by bindView(R.id.repeat_text_monitor_control)
    val evaluatorVisualizerView: VisualizerView by bindView(R.id.repeat_text_monitor_visualizer)
    val evaluatorCount: TextView by bindView(R.id.repeat_text_monitor_count)

    init {
        // Inflating with this as the root attaches the layout's children here, which the bindings
        // rely on.
        LayoutInflater.from(context).inflate(R.layout.courseware_audio_evaluator_panel, this);
        evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun formatScore(score: Double, viewModel: SpeakableHost): String {
        // Non-subscribed hosts always get an empty string.
        var text = ""
        if (viewModel.isSubscribed) {
            // Rounds half up to two decimals, so 0.876 becomes 0.88 before it is graded.
            val bigRate = BigDecimal(score).setScale(2, BigDecimal.ROUND_HALF_UP)
            val grade = AccuracyFormatter.toGrade(bigRate, viewModel.scoreConfig)
            // The grade's second part is appended only when it is not null.
            text = "(评分：" + grade.first + (grade.second ?: "") + ")"
        }
        return text
    }

    fun showText(textView: TextView, text: String) {
        textView.visibility = View.VISIBLE
        textView.text = text
    }

    /**
     * Runs the same action when either of the two views is clicked.
     */
    fun bindClickPair(view1: View, view2: View, action: () -> Unit) {
        subscribeClick(view1, action)
        subscribeClick(view2, action)
    }

    fun subscribeClick(view: View, action: () -> Unit) {
        // Errors on the click stream are ignored.
        RxView.clicks(view).subscribe({ action() }, {})
    }

    protected fun updateCount(viewModel: SpeakableHost) {
        // currentIndex is zero-based, so index 2 of 10 shows as "3/10".
        evaluatorCount.text = "${viewModel.currentIndex + 1}/${viewModel.itemCount()}"
    }

    open fun setup(viewModel: SpeakableHost) {
        val typedValue = TypedValue()
        val theme = getContext().theme
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
    }
}
