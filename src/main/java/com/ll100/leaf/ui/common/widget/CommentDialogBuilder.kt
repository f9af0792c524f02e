/*
 * An AlertDialog builder around a given layout, which must contain comment_edit_text.
 */
package com.ll100.leaf.ui.common.widget

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput

class CommentDialogBuilder(context: Context?, private val layout: View): AlertDialog.Builder(context) {
    private val commentEditText: EditText = layout.findViewById(R.id.comment_edit_text)

    fun bindComment(answerInput: AnswerInput, onCommentChanged: (AnswerInput) -> Unit) {
        // The existing comment is shown only as a hint, and each call adds one more watcher.
        this.commentEditText.hint = answerInput.comment ?: "请填写评语"
        this.commentEditText.addTextChangedListener(CommentTextWatcher(answerInput, onCommentChanged))
    }
}
