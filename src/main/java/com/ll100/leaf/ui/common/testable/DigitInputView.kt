/*
 * A digit-box input where each EditText holds one character, filled from the stored answer one
 * character per box. Input moves focus from box to box and reports the joined text, then fires
 * onReturn after the last box.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.EditText

class DigitInputView : BlankInputView {
    constructor(context: Context) : super(context)

    override fun notifyInput(text: String, inputIndex: Int) {
        // Typing into a filled box leaves two characters, so only the last one is kept and the
        // cursor goes after it.
        if (text.length > 1) {
            editTexts[inputIndex].setText(text.last().toString())
            editTexts[inputIndex].setSelection(1)
        } else {
            // Empty boxes become spaces, so the positions stay fixed. For example, the boxes "1",
            // "", "3" report "1 3".
            var value = editTexts.joinToString(separator = "") {
                if (it.text.isNullOrBlank()) {
                    " "
                } else {
                    it.text
                }
            }
            onUserInput?.invoke(value)

            var nextIndex = inputIndex + 1
            if (nextIndex < editTexts.size) {
                editTexts[nextIndex].requestFocus()
            } else {
                onReturn?.invoke()
            }
        }
    }

    override fun bindEditText(editText: EditText, inputIndex: Int) {
        var answer = pageData.getAnswerByInputId(input.id)
        val answerArray = (answer?.answerText ?: "").toCharArray()
        // Box i shows character i of the saved answer. Boxes past the end of the answer are
        // cleared.
        if (inputIndex < answerArray.size) {
            editText.setText(answerArray[inputIndex].toString())
        } else {
            editText.setText("")
        }

        editText.setCursorVisible(false)
        editText.setWidth(widthForSize("xxs"))
    }

    override fun inputText(text: String) {
        var inputIndex = editTexts.indexOfFirst { it.hasFocus() }
        editTexts[inputIndex].setText(text)
        notifyInput(text, inputIndex)
    }
}
