/*
 * Shows a question's options as tappable labels in a flow layout and reports the chosen option's
 * value through onSelect. setup renders each RichText into a HighlightTextView through its own
 * RichTextRenderer. Each label then gets a background, padding, margins and a click handler. The
 * layout is inflated in init, so flowLayout is available by the time setup runs. setup can be
 * called again because it first removes the earlier labels.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import kotterknife.bindView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AudioNode
import com.ll100.leaf.model.RichText
import com.ll100.leaf.utils.ScreenUtils
import com.nex3z.flowlayout.FlowLayout
import org.jetbrains.anko.dip

class QuestionOptionSelectView(val env: Context) : RelativeLayout(env) {

    val flowLayout: FlowLayout by bindView(R.id.flow_layout)

    /**
     * Stays null until a caller sets it; until then, taps do nothing.
     */
    var onSelect: ((String) -> Unit)? = null

    init {
        LayoutInflater.from(env).inflate(R.layout.question_option_select_view, this)
    }

    fun setup(options: List<RichText>) {
        flowLayout.removeAllViews()
        val textStyle = TextStyle(17f, ScreenUtils.screenWidth(env), -1L, ContextCompat.getColor(env, R.color.white))
        options.forEach { option ->
            val textView = HighlightTextView(env, textStyle)
            // Each label gets a fresh scanner and renderer, so options share no rendering state.
            val punctuationScanner = PunctuationScanner()
            val renderer = RichTextRenderer(textStyle, env, textView, punctuationScanner)
            // Options without formatted content are rendered from their plain value
            if (option.formattedContent.isEmpty()) {
                // The plain value is wrapped in an AudioNode so it goes through the same renderer
                // as formatted content.
                AudioNode().also {
                    it.content = option.value
                }.accept(renderer)
            } else {
                option.formattedContent.forEach { it.accept(renderer) }
            }
            textView.text = renderer.builder
            textView.setBackgroundResource(R.drawable.label_bg)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            // Padding is converted from dip, but the margins below are raw pixels.
            textView.setPadding(context.dip(12f), context.dip(6f), context.dip(12f), context.dip(6f))
            textView.setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
            textView.setOnClickListener {
                // Reports the option's value, not its rendered text.
                onSelect?.invoke(option.value)
            }
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(10, 0, 10, 0)
            textView.layoutParams = layoutParams
            flowLayout.addView(textView)
        }
    }
}
