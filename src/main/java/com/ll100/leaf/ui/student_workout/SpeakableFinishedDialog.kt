/*
 * Shows a summary dialog after a speaking exercise is submitted. The caller's single entry point
 * is showResult, which calls show() first; that runs onCreate to inflate the layout before any
 * bound view is touched. It then fills the name and buttons, counts weak words across all
 * assessments, and sets the score line. Paid users see a graded score, and everyone else sees a
 * completion label.
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.SpeakableDetail
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.utils.AccuracyFormatter
import kotterknife.bindView

class SpeakableFinishedDialog(context: Context) : AlertDialog(context) {

    val nameText by bindView<TextView>(R.id.speakable_finished_name)
    val scoreText by bindView<TextView>(R.id.speakable_finished_score)
    val cancelButton by bindView<Button>(R.id.speakable_finished_cancel_button)
    val nextButton by bindView<Button>(R.id.speakable_finished_next_button)
    val resultText by bindView<TextView>(R.id.speakable_finished_result)
    val promptText by bindView<TextView>(R.id.speakable_finished_prompt)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.speakable_finished)
        // The dialog cannot be dismissed by back or an outside tap, so the only exits are the
        // buttons wired in showResult.
        setCancelable(false)
    }

    /**
     * Each count is coloured on its own, and its phrase is added only when that count is above
     * zero. For example, wrongCount=2 and correctionCount=0 gives "共 2 个单词读音有误  ". When both
     * counts are zero, the result line is hidden and its text is never set.
     */
    private fun showWordCounts(wrongCount: Int, correctionCount: Int) {
        val text = SpannableStringBuilder()
        text.append("共 ")
        val wrong = SpannableString(wrongCount.toString())
        wrong.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.question_stat_wrong)), 0, wrong.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val rightText = SpannableString(" 个单词读音有误  ")
        val correction = SpannableString(correctionCount.toString())
        correction.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_warning)), 0, correction.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val undefinedText = SpannableString(" 个单词读音需要纠音")
        if (wrongCount > 0) {
            text.append(wrong)
            text.append(rightText)
        }
        if (correctionCount > 0) {
            text.append(correction)
            text.append(undefinedText)
        }
        if (wrongCount == 0 && correctionCount == 0) {
            resultText.visibility = View.GONE
        } else {
            resultText.text = text
        }
    }

    /**
     * show() must come before the view lookups, because the views exist only after onCreate sets
     * the content. Cancel dismisses the dialog before running function.
     */
    fun showResult(speakableRecord: SpeakableRecord, courseware: Courseware, reminderAction: (() -> Unit)?, entries: List<RecordingAssessment>, paid: Boolean, coursewareStandard: RankMode, function: () -> Unit) {
        show()

        nameText.text = courseware.name

        // With no reminder action, the next button and its prompt are hidden. Otherwise the next
        // button runs the action and does not dismiss the dialog itself.
        if (reminderAction == null) {
            nextButton.visibility = View.GONE
            promptText.visibility = View.GONE
        } else {
            nextButton.setOnClickListener { reminderAction() }
        }

        cancelButton.setOnClickListener {
            dismiss()
            function.invoke()
        }
        // Flattens the details of every entry into one list, skipping entries whose details are
        // null.
        val speakableDetailList = mutableListOf<SpeakableDetail>()
        for (entry in entries) {
            entry.details?.forEach {
                speakableDetailList.add(it)
            }
        }
        // Scores below 60 count as wrong, and scores strictly between 60 and 70 count as needing
        // correction. For example, 59.5 is wrong, 65 needs correction and 75 is in neither bucket.
        val wrongCount = speakableDetailList.count { it.score.toDouble() < 60 }
        val correctionCount = speakableDetailList.count { 60 < it.score.toDouble() && it.score.toDouble() < 70 }

        showWordCounts(wrongCount, correctionCount)
        // The grade comes from the record's accuracy under the given standard. It is drawn at
        // twice the size and prefixed by the standard's label.
        if (paid) {
            val scoreGrade = AccuracyFormatter.toGrade(speakableRecord.accuracy, coursewareStandard)
            val grade = AccuracyFormatter.buildScoreText(coursewareStandard, scoreGrade)
            grade.setSpan(RelativeSizeSpan(2f), 0, grade.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            scoreText.text = SpannableStringBuilder(coursewareStandard.label() + " ").append(grade)
        } else {
            scoreText.text = "已完成"
        }
    }
}
