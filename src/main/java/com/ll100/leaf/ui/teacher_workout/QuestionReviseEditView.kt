/*
 * Displays one answer input as a list row with its point value, score and comment, plus an edit
 * button that opens a score dialog. bind looks up the question, works out inputScore and fills the
 * texts. A tap on edit calls showEditDialog, which uses buildDialog to choose ScoreInputDialog for
 * score-rule questions or AnswerScoreDialog for all others, then adds the title and cancel button.
 * The chosen dialog gets submitAction and hands the changed AnswerInput back through it.
 * inputScore is shared between bind and buildDialog, so bind must run before the edit dialog
 * opens.
 */
package com.ll100.leaf.ui.teacher_workout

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
import com.ll100.leaf.model.ScoreRule
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.TestPaperContext
import com.ll100.leaf.utils.DateFormatUtils
import kotterknife.bindView
import org.apache.commons.math3.fraction.BigFraction

class QuestionReviseEditView : LinearLayout {

    /**
     * Set in bind to the point value of this row's input, and passed to the dialog as the score
     * limit it shows.
     */
    lateinit var inputScore: BigFraction

    /**
     * The only constructor takes attributes, so this view is built from an XML layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.question_revise_subjective_view, this)
    }

    private fun buildDialog(question: Question, answerInput: AnswerInput, submitAction: (answerInput: AnswerInput) -> Unit): AlertDialog.Builder {
        // Score-rule questions use a dialog for typing a score; every other rule uses the
        // answer-score dialog. The two bind calls take their arguments in different orders.
        val builder = if (question.scoreRule == ScoreRule.score) {
            val layout = LayoutInflater.from(context).inflate(R.layout.dialog_question_revise_subjective, null)
            val dialog = ScoreInputDialog(context, layout)
            dialog.bind(answerInput, submitAction, inputScore)

            dialog.setView(layout)
            dialog
        } else {
            val layout = LayoutInflater.from(context).inflate(R.layout.dialog_question_revise_objective, null)
            val dialog = AnswerScoreDialog(context, layout)
            dialog.bind(answerInput, inputScore, submitAction)

            dialog.setView(layout)
            dialog
        }

        return builder
    }

    private fun showEditDialog(question: Question, answerInput: AnswerInput, submitAction: (answerInput: AnswerInput) -> Unit) {
        val builder = buildDialog(question, answerInput, submitAction)
        builder.setTitle("修改成绩")
        // Only a cancel button is added here; saving the change is done by the dialog through
        // submitAction.
        builder.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    val titleTextView: TextView by bindView(R.id.question_revise_subjective_title)
    val editTextView: TextView by bindView(R.id.question_revise_subjective_edit)
    val commentLayout: FrameLayout by bindView(R.id.question_revise_comment_layout)
    val scoreTextView: TextView by bindView(R.id.question_revise_score)
    val inputScoreTextView: TextView by bindView(R.id.question_revise_input_score)
    val commentTextView: TextView by bindView(R.id.question_revise_comment_TextView)

    fun bind(position: Int, questionEntry: PaperItem, answerInput: AnswerInput, testPaperInfo: TestPaperContext, submitAction: (answerInput: AnswerInput) -> Unit) {

        // A question repo is built from the paper context again on every bind.
        val identityRepo = testPaperInfo.buildQuestionRepo().index
        val question = identityRepo.findLast(questionEntry.questionId!!)!!

        // position is zero-based, so the first row reads "答案 1 得分".
        titleTextView.text = "答案 ${position + 1} 得分"
        commentLayout.visibility = View.VISIBLE

        // The input's point value comes from the question and the entry's total questionScore.
        inputScore = question.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)
        inputScoreTextView.text = "分值：" + DateFormatUtils.formatScore(inputScore)
        // A null comment clears the text, so a recycled view never keeps an earlier row's comment.
        if (answerInput.comment != null) {
            commentTextView.text = answerInput.comment
        } else {
            commentTextView.text = ""
        }

        if (question.scoreRule == ScoreRule.score) {
            // A null score means the input has not been graded yet, so "未批改" is shown in place of
            // a number.
            scoreTextView.text = answerInput.score?.let { DateFormatUtils.formatScore(it) + "分" } ?: "未批改"
        } else {
            // A null score counts as zero. Any non-zero score shows as correct, so a partial score
            // of 1/2 also reads "正确".
            val score: BigFraction = answerInput.score ?: BigFraction.ZERO
            if (score != BigFraction.ZERO) {
                scoreTextView.text = "正确"
                // Both branches set the text color along with the text.
                scoreTextView.setTextColor(Color.parseColor("#3c763d"))
            } else {
                scoreTextView.text = "错误"
                scoreTextView.setTextColor(Color.parseColor("#eb494c"))
            }
        }

        // The listener is set again on each bind, so it always uses the answer input this row is
        // currently bound to.
        editTextView.setOnClickListener {
            showEditDialog(question, answerInput, submitAction)
        }
    }
}
