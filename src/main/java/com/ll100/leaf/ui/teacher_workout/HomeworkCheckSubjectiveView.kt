/*
 * Shows one subjective answer input for grading, where the grader types a score and a comment.
 * bind computes and displays the input's possible score, restores any score and comment saved in
 * userInput, and then attaches a ScoreTextWatcher that sends each parsable typed score to the
 * callback. The view keeps the last watcher it added, so the next bind can detach it before
 * attaching its own.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.DecimalFractionParser

import org.apache.commons.math3.fraction.BigFraction

import kotterknife.bindView

class HomeworkCheckSubjectiveView(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {

    val commentEditText: EditText by bindView(R.id.homework_check_item_comment_text)
    val titleTextView: TextView by bindView(R.id.homework_check_item_title)
    val titleCommentTextView: TextView by bindView(R.id.homework_check_item_comment_title)
    val scoreTextView: TextView by bindView(R.id.homework_check_item_score)
    val scoreEditText: EditText by bindView(R.id.homework_check_item_edit_text)
    val commentLayout: FrameLayout by bindView(R.id.homework_check_comment_layout)

    private var scoreTextWatcher: ScoreTextWatcher? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.homework_check_comment_layout, this)
    }

    fun bind(
        position: Int,
        questionEntry: PaperItem,
        answerInput: AnswerInput,
        userInput: AnswerInput?,
        questionRepo: ItemIdQuery,
        onScoreChanged: (score: BigFraction, input: AnswerInput) -> Unit
    ) {
        // The possible score is found as in the objective view: the question is looked up by id
        // and given this input's id and the item score, and a missing questionId, questionScore or
        // question throws.
        val questionOne = questionRepo.index.findLast(questionEntry.questionId!!)!!
        val score = questionOne.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)

        titleTextView.text = "答案 ${position + 1} 得分"
        titleCommentTextView.text = "答案 ${position + 1} 评语"
        scoreTextView.text = "分值 " + DateFormatUtils.formatScore(score)

        commentLayout.visibility = VISIBLE

        // Removing the old watcher before the saved text is restored, and adding the new one only
        // after it, keeps setText from reporting the restored score through either callback.
        scoreTextWatcher?.let { scoreEditText.removeTextChangedListener(it) }
        scoreTextWatcher = null

        if (userInput != null) {
            scoreEditText.setText(userInput.score.toString())
            commentEditText.setText(userInput.comment)
        }

        // Each bind replaces the watcher of the earlier bind, so a rebound view reports only
        // to the callback of the latest bind.
        val watcher = ScoreTextWatcher(onScoreChanged, answerInput)
        scoreTextWatcher = watcher
        scoreEditText.addTextChangedListener(watcher)

        visibility = VISIBLE
    }

    // Reports the typed score whenever the field is not blank
    class ScoreTextWatcher(
        private val onScoreChanged: (score: BigFraction, input: AnswerInput) -> Unit,
        private val answerInput: AnswerInput
    ) : TextWatcherAdapter() {
        override fun afterTextChanged(editor: Editable) {
            val scoreString = editor.toString()
            // Blank text sends no update, so clearing the field leaves the last score reported to
            // the callback unchanged.
            if (scoreString.isNotBlank()) {
                // Text like "1.5" or "3/2" is parsed to an exact fraction, and text that cannot
                // be parsed yet reports nothing.
                val score = try {
                    DecimalFractionParser.parseFraction(scoreString)
                } catch (e: Exception) {
                    return
                }
                onScoreChanged(score, answerInput)
            }
        }
    }
}
