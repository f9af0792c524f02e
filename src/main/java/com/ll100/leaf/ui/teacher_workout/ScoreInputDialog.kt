/*
 * An AlertDialog builder where a grader types a score and a comment for one answer, using views
 * from a layout the caller supplies. bind shows the score and comment sections, labels the full
 * score and pre-fills both fields from the existing answer. It then registers the positive button,
 * which parses the typed score into a fraction and sends a new AnswerInput to the callback. bind
 * must run before the builder creates the dialog.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.DecimalFractionParser
import org.apache.commons.math3.fraction.BigFraction

class ScoreInputDialog : AlertDialog.Builder {
  private val subjectiveLayout: LinearLayout
  private val commentLayout: RelativeLayout
  val scoreEditText: EditText
  val commentEditText: EditText
  private val inputScoreTextView: TextView

  constructor(context: Context, layout: View) : super(context) {
    this.subjectiveLayout = layout.findViewById(R.id.question_revise_objective_layout) as LinearLayout
    this.commentLayout = layout.findViewById(R.id.question_revise_comment_layout) as RelativeLayout
    this.scoreEditText = layout.findViewById(R.id.question_revise_score_edit_text) as EditText
    this.commentEditText = layout.findViewById(R.id.question_revise_comment_edit_text) as EditText
    this.inputScoreTextView = layout.findViewById(R.id.question_revise_input_score_text) as TextView
  }

  /**
   * Score and comment are nullable, so the parser's result is stored unchanged. Only id, score and
   * comment are set on the new object.
   */
  fun buildAnswerInput(answerInput: AnswerInput, inputScore: BigFraction?, comment: String?): AnswerInput {
    val asItemOutput = AnswerInput()
    asItemOutput.id = answerInput.id
    asItemOutput.score = inputScore
    asItemOutput.comment = comment
    return asItemOutput
  }

  fun bind(answerInput: AnswerInput, submitAction: (AnswerInput) -> Unit, inputScore: BigFraction) {
    this.subjectiveLayout.visibility = View.VISIBLE
    // The label shows the full score for the question, formatted by DateFormatUtils.formatScore.
    this.inputScoreTextView.text = "分值：" + DateFormatUtils.formatScore(inputScore)
    this.commentLayout.visibility = View.VISIBLE

    // 对应评论信息
    answerInput.score?.let { this.scoreEditText.setText(DateFormatUtils.formatScore(it)) }
    answerInput.comment?.let { this.commentEditText.setText(it) }
    // Both fields are read when the button is clicked, so any edits made before confirming are the
    // ones submitted.
    this.setPositiveButton("确定") { dialog, _ ->
      val score = this.scoreEditText.text.toString()
      val comment = this.commentEditText.text.toString()
      val convertAnswerInput = this.buildAnswerInput(answerInput, DecimalFractionParser.parseFraction(score), comment)
      submitAction(convertAnswerInput)

    }

  }
}
