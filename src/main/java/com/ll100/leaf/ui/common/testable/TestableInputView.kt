/*
 * A horizontal row that pairs a question-number label with a multi-line text box for a question's
 * first input. The init block sets the row's layout and builds both views. bindQuestion then fills
 * the label and loads any saved answer through props.inputLocator. After that it reports every
 * edit to onUserInput, passing that input and the whole current text.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.QuestionInput2
import org.jetbrains.anko.dip

class TestableInputView(
    context: Context?,
    val props: QuestionProps,
) : LinearLayout(context) {
    lateinit var questionNoText: TextView
    lateinit var textArea: EditText

    /**
     * If unset, edits are still watched but reported nowhere.
     */
    var onUserInput: ((QuestionInput2, String) -> Unit)? = null

    init {
        orientation = LinearLayout.HORIZONTAL
        removeAllViews()
        val params =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        val marginDip = 10
        // dip converts the 10 density-independent pixels into raw pixels for the side margins; the
        // smaller margins and paddings in setupViews are raw pixels.
        params.setMargins(dip(marginDip), 0, dip(marginDip), 0)
        layoutParams = params
        setupViews()
    }

    private fun setupViews() {
        questionNoText = TextView(context)
        questionNoText.textSize = props.textSize
        val noParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        noParams.setMargins(5, 0, 3, 0)
        questionNoText.layoutParams = noParams
        questionNoText.isFocusable = true
        questionNoText.isFocusableInTouchMode = true
        questionNoText.setTextColor(ContextCompat.getColor(context, R.color.testable_text_color))
        addView(questionNoText)

        textArea = EditText(context)
        val areaParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        areaParams.setMargins(5, 5, 5, 5)
        textArea.layoutParams = areaParams
        textArea.gravity = Gravity.TOP
        textArea.setPadding(5, 5, 5, 5)
        textArea.background = ContextCompat.getDrawable(context, R.drawable.bg_question_textarea)
        textArea.minLines = 5
        textArea.isSingleLine = false
        addView(textArea)
    }

    fun bindQuestion() {
        val question = props.question
        // Only the first input is used; a question with no inputs throws IndexOutOfBoundsException
        // here.
        val input = question.inputs[0]

        // The label is filled only when the question has no formatted content and does not hide
        // its number; otherwise it keeps its earlier text. Example: number 3 gives "3.  ". A
        // read-only question that needs manual checking also gets a bracketed tag in the secondary
        // text colour.
        if (question.formattedContent.isEmpty() && !question.hideNo) {
            val builder = SpannableStringBuilder("${props.number}.  ")
            if (question.manualCheck && props.readOnly) {
                val s = SpannableString("[批改] ")
                s.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_secondary_color)), 0, s.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                builder.append(s)
            }
            questionNoText.text = builder
        }

        val state = props.inputLocator?.findInput(input.id)
        // The saved text is set before the watcher is attached, so loading it does not fire
        // onUserInput.
        textArea.setText(state?.answerText)

        // Each call attaches one more watcher, and every attached watcher reports each edit.
        textArea.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                override fun afterTextChanged(editable: Editable?) {
                    val newText = editable.toString()
                    onUserInput?.invoke(input, newText)
                }
            },
        )
    }
}
