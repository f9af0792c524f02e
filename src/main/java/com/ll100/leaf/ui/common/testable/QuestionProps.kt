/*
 * Carries per-question display settings on top of TextStyle, plus mutable answer-related state
 * (listener, input locator, answered flag), which copy() carries over to the new instance.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question

class QuestionProps(
        textSize: Float,
        width: Int,
        val question: Question,
        var number: String?,
        highlightId: Long,
        textColor: Int,
        val readOnly: Boolean,
        private val bordered: Boolean,
        styles: MutableList<String> = mutableListOf()
) : TextStyle(textSize, width, highlightId, textColor, styles) {

    var state: AnswerListener? = null
    var inputLocator: InputLocator? = null
    var answered = false

    override fun copy(): QuestionProps {
        val next = QuestionProps(textSize, width, question, number, highlightId, textColor, readOnly, bordered, style)
        next.state = this.state
        next.answered = this.answered
        next.inputLocator = this.inputLocator
        return next
    }

    /**
     * Returns null when the question hides its number or number is null or empty; otherwise, for
     * example, number "3" yields "3.  " with two trailing spaces.
     */
    fun formattedNumber(): String? {
        if (question.hideNo) {
            return null
        }
        var num = this.number
        if (num != null && num.isNotEmpty()) {
            return "$num.  "
        }
        return null
    }
}
