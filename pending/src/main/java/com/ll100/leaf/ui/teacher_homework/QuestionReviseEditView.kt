/*
 * Shows one answer input as a row with its 1-based label, the points it is worth, the teacher's
 * comment and a score or right/wrong mark, and opens a dialog to change them. bind must run first,
 * because it sets inputScore, which the label, the mark and both dialogs read. The question's
 * score rule picks both the display in bind and the dialog kind in createScoreDialog, and the
 * dialog gets submitAction to send the change.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.ScoreRule
import com.ll100.leaf.model.PaperItem
import kotterknife.bindView
import java.math.BigDecimal

class QuestionReviseEditView : LinearLayout {

  lateinit var inputScore: BigDecimal

  val titleTextView: TextView by bindView(R.id.question_revise_subjective_title)

  val commentLayout: FrameLayout by bindView(R.id.question_revise_comment_layout)

  val scoreTextView: TextView by bindView(R.id.question_revise_score)

  val inputScoreTextView: TextView by bindView(R.id.question_revise_input_score)

  val commentTextView: TextView by bindView(R.id.question_revise_comment_TextView)

  val editTextView: TextView by bindView(R.id.question_revise_subjective_edit)

  /**
   * Inflating with this view as root attaches the layout's children, so the bound ids can be
   * found.
   */
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    val inflater = LayoutInflater.from(context)
    inflater.inflate(R.layout.question_revise_subjective_view, this)
  }

  fun bind(index: Int, questionEntry: PaperItem, answerInput: AnswerInput, submitAction: (AnswerInput)-> Unit) {
    val question = questionEntry.question!!
    titleTextView.text = "答案 ${index + 1} 得分"
    // The comment area shows only for textarea questions; GONE makes it take no space otherwise.
    commentLayout.visibility = if (question.type == QuestionType.textarea) View.VISIBLE else View.GONE
    // Derived by the question from this input's id and the item's total score, which must be
    // present.
    inputScore = question.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)
    inputScoreTextView.text = "分值：${inputScore}"

    // Without a comment the text is cleared, so a reused view never keeps another item's comment.
    if (answerInput.comment != null) {
      commentTextView.text = answerInput.comment
    } else {
      commentTextView.text = ""
    }

    if (question.scoreRule == ScoreRule.score) {
      scoreTextView.text = if (answerInput.score != null) answerInput.score!!.toString() + "分" else "未批改"
    } else {
      // An ungraded input counts as 0, so it is marked wrong unless the input is worth 0.
      val score: BigDecimal = answerInput.score ?: BigDecimal(0)
      // compareTo ignores scale where equals does not: a score of 2.0 against an inputScore of
      // 2.00 compares as 0 and is marked right.
      if (score.compareTo(inputScore) == 0) {
        scoreTextView.text = "正确"
        scoreTextView.setTextColor(Color.parseColor("#3c763d"))
      } else {
        scoreTextView.text = "错误"
        scoreTextView.setTextColor(Color.parseColor("#eb494c"))
      }
    }

    // Each bind replaces the listener, so the dialog edits the input last bound.
    editTextView.setOnClickListener{ showScoreDialog(question, answerInput, submitAction) }
  }

  private fun showScoreDialog(question: Question, answerInput: AnswerInput, submitAction: (AnswerInput) -> Unit) {
    val dialog = createScoreDialog(question, answerInput, submitAction).apply {
      setTitle("修改成绩")
      setNegativeButton("取消") { dialogInterface, _ -> dialogInterface.dismiss() }
    }
    // The builder gets a title and a cancel button that only dismisses, then is built and shown.
    dialog.create().show()
  }

  private fun createScoreDialog(question: Question, answerInput: AnswerInput, submitAction: (AnswerInput)-> Unit): AlertDialog.Builder {
    return if (question.scoreRule == ScoreRule.score) {
       createSubjectiveScoreDialog(question, answerInput, submitAction)
    } else {
      createObjectiveScoreDialog(question, answerInput, submitAction)
    }
  }

  private fun createObjectiveScoreDialog(question: Question, answerInput: AnswerInput, submitAction: (AnswerInput)-> Unit): AlertDialog.Builder {
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_question_revise_objective, null)
    // The same inflated view goes to the dialog object and to setView, so the dialog displays the
    // content its bind fills in.
    return ObjectiveScoreDialog(context, view)
        .apply { bind(answerInput, inputScore, submitAction) }
        .apply { setView(view) }
  }

  private fun createSubjectiveScoreDialog(question: Question, answerInput: AnswerInput, submitAction: (AnswerInput)-> Unit): AlertDialog.Builder {
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_question_revise_subjective, null)
    return SubjectiveScoreDialog(context, view)
        .apply { bind(answerInput, question, submitAction, inputScore) }
        .apply { setView(view) }
  }
}
