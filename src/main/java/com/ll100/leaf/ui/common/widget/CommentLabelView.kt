/*
 * Displays a question's answer-input comments as a titled label and, for graded questions, adds a
 * tappable link that opens a dialog for editing a comment and saving it to the server. bind stores
 * its arguments and calls renderComments. The link's click span opens showEditDialog. A successful
 * update writes the returned input back into userInputs and renders again. bind must run before
 * anything else, because source and userBaseActivity are lateinit.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AnswerInputUpdateRequest
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.ui.common.testable.QuestionState

class CommentLabelView constructor(context: Context) : LinearLayout(context)  {

  var answerSheet: AnswerSheet? = null
  /**
   * bind overwrites this value, and the update request unwraps it with !!, so it must be non-null
   * by the time an edit is saved.
   */
  var homeworkId: Long? = 0L
  lateinit var source: QuestionState
  lateinit var userBaseActivity: AuthenticatedActivity
  var userInputs: MutableList<AnswerInput> = mutableListOf()
  /**
   * Holds the input being edited. Each dialog opening resets it to the first entry of userInputs,
   * and the dialog callback and the server response later replace it.
   */
  lateinit var answerInput: AnswerInput

  val titleTextView: TextView
    get() = findViewById(R.id.question_footer_title)

  val messageTextView: TextView
    get() = findViewById(R.id.question_footer_message)

  init {
    LayoutInflater.from(context).inflate(R.layout.question_comment_label_view, this)

    orientation = VERTICAL
  }

  fun bind(source: QuestionState, answerSheet: AnswerSheet?, homeworkId: Long?, userBaseActivity: AuthenticatedActivity) {
    this.answerSheet = answerSheet
    this.homeworkId = homeworkId
    this.source = source
    this.userBaseActivity = userBaseActivity
    this.userInputs = source.inputs

    titleTextView.text = "评语"
    renderComments()
  }

  private fun appendEditLink(spannableString: SpannableString, builder: SpannableStringBuilder) {
    // Without LinkMovementMethod, taps on the ClickableSpan below are not delivered.
    messageTextView.movementMethod = LinkMovementMethod.getInstance()

    val color = ContextCompat.getColor(context, R.color.teacher_theme)
    // The spans cover only the link text, which is appended after the joined comments, so the
    // comments keep their normal colour.
    spannableString.setSpan(ForegroundColorSpan(color), 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    val clickable = CallbackClickableSpan(context) {
      showEditDialog()
    }
    spannableString.setSpan(clickable, 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    builder.append(spannableString)
    messageTextView.text = builder
  }

  private fun renderComments() {
    // A previous render may have set the view to GONE, so it is made visible again before
    // deciding.
    visibility = VISIBLE

    // Null and blank comments are dropped, so comments ["Good", null, " ", "Check"] render as
    // "Good, Check".
    val labels = userInputs
      .map { it.comment }
      .filter { it != null && it.isNotBlank() }
    if (labels.isNotEmpty()) {
      val builder = SpannableStringBuilder()
      builder.append(labels.joinToString(", "))
      if (source.graded) {
        val spannableString = SpannableString("  修改")
        appendEditLink(spannableString, builder)
      }
      messageTextView.text = builder
    } else {
      // With no comments, a graded question still offers an add link, while an ungraded one hides
      // the whole label.
      if (source.graded) {
        val builder = SpannableStringBuilder()
        val spannableString = SpannableString("添加评语")
        appendEditLink(spannableString, builder)
      } else {
        this.visibility = GONE
      }
    }
  }

  private fun showEditDialog() {
    // Only the first input's comment is edited.
    answerInput = this.userInputs.first()
    val inflater = LayoutInflater.from(userBaseActivity).inflate(R.layout.dialog_update_comment, null)
    val builder = CommentDialogBuilder(userBaseActivity, inflater)
    // The callback swaps in the dialog's edited copy, so the request below sends the new comment
    // text.
    builder.bindComment(answerInput = answerInput) { answerInput = it }
    builder
      .setView(inflater)
      .setCancelable(false)
      .setPositiveButton("确定") { dialog, _ ->
        dialog.dismiss()
        userBaseActivity.showProgress("修改中, 请稍后.....")
        val updateRequest = AnswerInputUpdateRequest()
        updateRequest.setPath()
        updateRequest.setAnswerInputId(answerInput.id)
        updateRequest.setAnswerSheetId(answerSheet!!.id)
        updateRequest.setHomeworkId(homeworkId!!)
        updateRequest.setComment(answerInput.comment)

        // The progress indicator is shown before the request, and both the success path and the
        // error path dismiss it.
        userBaseActivity
          .request(updateRequest)
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .subscribe({
            answerInput = it
            // Replaces the old entry with the server's copy at the same position, so the list
            // order is kept.
            val index = userInputs.indexOfFirst { item -> answerInput.id == item.id }
            // If no entry has the same id, the returned input is appended to the end of the list.
            if (index >= 0) userInputs[index] = it else userInputs.add(it)
            renderComments()
            userBaseActivity.dismissCurrentDialog()
          }, {
            userBaseActivity.dismissCurrentDialog()
            userBaseActivity.showError(it)
          })
      }
      .setNegativeButton("取消") { dialog, _ ->
        dialog.dismiss()
      }
      .setTitle("请填写评语")

    builder.create().show()
  }

}
