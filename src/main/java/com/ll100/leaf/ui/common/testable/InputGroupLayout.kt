/*
 * Lays answer boxes over a question's rendered text, one AnswerInputView per entry of the group's
 * input mapping. Each mapping value gives a character offset in the text and a box width.
 * bindLayout positions the boxes from the text Layout and wires taps to the bridge. showAnswer
 * then picks a colour scheme from the answer state, and fillAnswer puts the answer text into the
 * boxes according to the question type.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Rect
import android.text.Layout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.model.QuestionType

class InputGroupLayout(
    context: Context,
    val inputGroup: InputGroupState,
    val input: QuestionInput2,
    val bridge: AnswerListener?,
    val props: QuestionProps
) : RelativeLayout(context) {

    /**
     * Filled only by bindLayout and keyed by the mapping key; every show and fill method except
     * showDefault reads it, so bindLayout must run first.
     */
    lateinit var inputViews: MutableMap<Int, AnswerInputView>

    fun bindLayout(layout: Layout, leftStart: Int) {
        inputViews = HashMap()
        for (part in this.inputGroup.inputMapping) {
            val textView = AnswerInputView(this.context)
            val rect = Rect()
            layout.getLineBounds(layout.getLineForOffset(part.value.first), rect)
            val offsetX = layout.getPrimaryHorizontal(part.value.first)
            val lp = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            )
            // Subtracting leftStart turns the text's horizontal position into this view's
            // coordinates, e.g. an offset at 140 px with leftStart 100 gives a 40 px margin.
            lp.leftMargin = (offsetX - leftStart).toInt()
            // The box width comes straight from the second element of the mapping value.
            lp.width = part.value.second

            inputViews[part.key] = textView
            addView(textView, lp)
        }
        // Answered questions get no click listener, so taps on them never reach the bridge.
        if (!props.answered) {
            setOnClickListener {
                onInputClicked()
            }
        }
    }

    fun onInputClicked() {
        bridge?.onAnswer(input, inputGroup.inputGroupElement.children)
    }

    fun showDefault() {
        background = ContextCompat.getDrawable(context, R.drawable.bg_user_input)
        // Drawable alpha runs from 0 to 255, so 50 draws the background at about a fifth of full
        // opacity.
        background.alpha = 50
    }

    fun showCorrect() {
        background = ContextCompat.getDrawable(context, R.drawable.bg_user_input_right)
        inputViews.entries.forEach {
            it.value.answerBlankView.setBackgroundColor(ContextCompat.getColor(context, R.color.question_stat_correct))
            it.value.answerTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
        }
        background.alpha = 50
    }

    fun showWrong() {
        background = ContextCompat.getDrawable(context, R.drawable.bg_user_input_wrong)
        inputViews.entries.forEach {
            it.value.answerBlankView.setBackgroundColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
            it.value.answerTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
        }
        background.alpha = 50
    }

    // region Answer
    fun fillAnswer(chars: CharArray, question: Question) {
        // input questions show the whole answer in every box; char_ questions give box k the k-th
        // character, so "ab" across keys 0, 1, 2 shows a, b and an empty box; any other type
        // leaves the boxes unchanged.
        if (question.type == QuestionType.input) {
            inputViews.forEach {
                it.value.setAnswer(chars.joinToString(""))
            }
        }
        else if (question.type == QuestionType.char_) {
            inputViews.forEach {
                if (it.key < chars.size) {
                    it.value.setAnswer(chars[it.key].toString())
                } else
                    it.value.setAnswer("")
            }
        }
    }

    fun showAnswer(question: Question, answerInput: Answer?) {
        // A null answer or any state other than wrong or correct falls through to resetColors, and
        // a null answer fills the boxes with empty text.
        if (answerInput?.state == AnswerState.wrong) {
            showWrong()
        }
        else if (answerInput?.state == AnswerState.correct) {
            showCorrect()
        }
        else {
            resetColors()
        }
        val content = answerInput?.answerText ?: ""
        fillAnswer(content.toCharArray(), question)
    }

    fun resetColors() {
        // Removes the group background and returns each blank underline to the default text
        // colour.
        background = null
        inputViews.entries.forEach {
            val view = it.value
            view.answerBlankView.setBackgroundColor(ContextCompat.getColor(context, R.color.testable_text_color))
        }
    }
    // endregion

}
