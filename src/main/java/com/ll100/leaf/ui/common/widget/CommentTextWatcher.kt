/*
 * Writes edited text into AnswerInput.comment and reports the change.
 */
package com.ll100.leaf.ui.common.widget

import android.text.Editable
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.ui.teacher_workout.TextWatcherAdapter

class CommentTextWatcher(private val answerInput: AnswerInput, private val onCommentChanged: (AnswerInput) -> Unit): TextWatcherAdapter() {
    override fun afterTextChanged(editor: Editable) {
        val content = editor.toString()
        // Blank text is ignored, so clearing the field keeps the last comment.
        if (content.isNotBlank()) {
            answerInput.comment = content
            onCommentChanged(answerInput)
        }
    }
}
