/*
 * Builds a vertical list of OptionView rows for a question's options and routes events to them.
 * renderOptions creates one row per option and stores it in itemViews by option value. Click
 * handling is attached only while the question is unanswered. dispatchEvent later forwards an
 * AttachmentEvent to every OptionView child.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.Context
import android.widget.LinearLayout

class OptionsContainerView(context: Context?) : LinearLayout(context) {

    /**
     * Keyed by option value, so a duplicate value keeps only the last view here, though every view
     * is still added as a child.
     */
    var itemViews: MutableMap<String, OptionView> = HashMap()

    init {
        orientation = VERTICAL
    }

    /**
     * Walks the layout's children rather than itemViews, skipping any child that is not an
     * OptionView.
     */
    fun dispatchEvent(event: AttachmentEvent) {
        (0 until childCount).forEach { i ->
            val childView = getChildAt(i)
            if (childView is OptionView) {
                childView.updateResult(event)
            }
        }
    }

    fun renderOptions(props: QuestionProps) {
        val question = props.question
        val inputs = question.inputs
        val options = question.options
        // Only the first input is used, and an empty inputs list throws here.
        val input = inputs[0]
        val answer = props.inputLocator?.findInput(input.id)
        val answerText: String? = answer?.answerText

        options.forEach { option ->
            val positionView = OptionView(context)
            positionView.bind(option, props)

            itemViews.put(option.value, positionView)

            if (option.value == answerText) {
                positionView.markUnselected()
            }

            addView(positionView)

            // Answered questions get rows but no click listeners, which leaves them read-only.
            if (props.answered) return@forEach

            positionView.setOnClickListener {
                // The answer is looked up again at click time, so attachments uploaded after
                // rendering are counted.
                val inputAnswer = props.inputLocator?.findInput(input.id)
                val attachments = inputAnswer?.attachments
                // Questions that require attachments can't be answered before one is uploaded
                if ((attachments == null || attachments.isEmpty()) && question.maxAttachmentsCount > 0) {
                    val builder = AlertDialog.Builder(context)
                    builder.setCancelable(false)
                    builder.setMessage("请先上传附件")
                    builder.setPositiveButton("确定", DismissClickListener)
                    builder.show()
                } else {
                    itemViews.entries.forEach { entry ->
                        entry.value.markSelected()
                    }
                    positionView.onUserInput?.invoke(input, option.value)
                }
            }
        }
    }
}
