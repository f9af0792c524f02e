/*
 * Shows one choice option as a label text plus a rich-text body, which RichTextRenderer renders
 * into a HighlightTextView. bind must run first, because it sets props and textView, which
 * updateResult and the mark methods read. updateResult compares a flag event with the question's
 * first input and picks a correct, wrong or selected look. The other mark methods restyle the
 * label and body directly.
 */
package com.ll100.leaf.ui.common.testable

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.model.RichText
import org.jetbrains.anko.dip

@SuppressLint("ViewConstructor")
class OptionView(val env: Context) : LinearLayout(env) {
    lateinit var props: QuestionProps
    lateinit var textView: HighlightTextView
    val optionTextView: TextView
    val optionValueLayout: LinearLayout

    var onUserInput: ((QuestionInput2, String) -> Unit)? = null

    init {
        LayoutInflater.from(env).inflate(R.layout.content_question_option_item, this)
        optionTextView = findViewById(R.id.option_value_text)
        optionValueLayout = findViewById(R.id.option_text_layout)
    }

    /**
     * Each call creates a new body view and appends it to optionValueLayout. Nodes are visited in
     * order with styleContext.index set to the node's position before accept, so the renderer's
     * punctuation check sees the node being visited. All nodes append to the same visitor.builder.
     */
    fun bind(option: RichText, props: QuestionProps) {
        optionTextView.text = option.value

        this.props = props
        textView = HighlightTextView(env, props)
        // This mutates the shared props, taking 50dp off the width for the option label while
        // rendering; the width is given back once the option text is built.
        props.width -= context.dip(50)

        val styleContext = PunctuationScanner()
        styleContext.nodes = option.formattedContent
        val visitor = RichTextRenderer(props, env, textView, styleContext)

        option.formattedContent.forEachIndexed { i, n ->
            styleContext.index = i
            n.accept(visitor)
        }

        textView.text = visitor.builder
        // Restoring only after every node is visited keeps the narrower width in force for all
        // image clamping inside this option.
        props.width += context.dip(50)
        optionTextView.textSize = props.textSize

        optionValueLayout.addView(textView)
    }

    /**
     * Acts only for a FlagInput whose value is true and whose input's answerText equals this
     * option's label. Any other event, or a null inputLocator (input is then null and cannot
     * match), leaves the current marks unchanged.
     */
    fun updateResult(event: AttachmentEvent) {
        if (event is FlagInput) {
            // Only the question's first input is checked; an empty inputs list throws here.
            val rawInput = props.question.inputs[0] as QuestionInput2
            val input = props.inputLocator?.findInput(rawInput.id)
            val text = optionTextView.text
            if (event.value && input?.answerText == text) {
                // Any state other than wrong or correct falls through to the selected look.
                if (input?.state == AnswerState.wrong) {
                    markWrong()
                } else if (input?.state == AnswerState.correct) {
                    markCorrect()
                } else {
                    markSelected()
                }
            }
        }
    }

    fun markCorrect() {
        optionTextView.setTextColor(ContextCompat.getColor(env, R.color.question_stat_correct))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg_correct)

        textView.setTextColor(ContextCompat.getColor(env, R.color.question_stat_correct))
    }

    fun markSelected() {
        optionTextView.setTextColor(ContextCompat.getColor(env, R.color.question_input_color))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg_trans)

        textView.setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
    }

    /**
     * Only the label is restyled; the body text keeps its current color.
     */
    fun markUnselected() {
        optionTextView.setTextColor(ContextCompat.getColor(env, R.color.white))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg)
    }

    fun markWrong() {
        optionTextView.setTextColor(ContextCompat.getColor(env, R.color.question_stat_wrong))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg_wrong)
        textView.setTextColor(ContextCompat.getColor(env, R.color.question_stat_wrong))
    }

    /**
     * Sets both views to black and removes the label background, whereas markUnselected gives the
     * label a background.
     */
    fun clearMarks() {
        optionTextView.setTextColor(ContextCompat.getColor(env, R.color.black))
        optionTextView.background = null
        textView.setTextColor(ContextCompat.getColor(env, R.color.black))
    }
}
