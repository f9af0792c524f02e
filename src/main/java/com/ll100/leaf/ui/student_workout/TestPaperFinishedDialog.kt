/*
 * Modal summary shown after a test paper is finished. The caller constructs it and calls
 * showFinished, which first calls show() so the content view exists before the bound views are
 * read. It fills the courseware name, a score built from the sheet's accuracy and the paper's
 * standard, and the count of distinct wrong questions. For accounts subscribed to the paper's
 * ticket code it also shows how many were collected, plus the next button. Cancel only dismisses;
 * next dismisses and then runs closeAction.
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.User2
import com.ll100.leaf.utils.AccuracyFormatter
import kotterknife.bindView

class TestPaperFinishedDialog(context: Context) : AlertDialog(context) {
    val nameText by bindView<TextView>(R.id.testpaper_finished_name)
    val scoreText by bindView<TextView>(R.id.testpaper_finished_score)
    val wrongText by bindView<TextView>(R.id.testpaper_finished_wrong_num)
    val recordNumText by bindView<TextView>(R.id.testpaper_finished_record_num)
    val cancelButton by bindView<Button>(R.id.testpaper_finished_cancel_button)
    val nextButton by bindView<Button>(R.id.testpaper_finished_next_button)
    val gotoTextView by bindView<TextView>(R.id.goto_text)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.testpaper_finished)
        // Back and outside touches do not close it; only the buttons do.
        setCancelable(false)
    }

    fun showFinished(homework: CoursewareDetail, testPaper: TestPaper, answerSheet: AnswerSheet, account: User2, closeAction: () -> Unit) {
        // onCreate runs on the first show and sets the layout, so view lookups before this line
        // would fail.
        show()
        nameText.text = homework.coursewareName

        val standard = testPaper.standard
        val accuracy = answerSheet.accuracy
        // The grade text is scaled 2x over its whole length and placed after the standard's label
        // and a space.
        val grade = AccuracyFormatter.toGrade(accuracy, standard)
        val span = AccuracyFormatter.buildScoreText(standard, grade)
        span.setSpan(RelativeSizeSpan(2.0f), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        scoreText.text = SpannableStringBuilder("${standard.label()} ").append(span)

        val collectedQuestionIds = answerSheet.collectedQuestionIds()
        // The union counts each id once: collected {1,2} and wrong {2,3} give {1,2,3}, so the
        // count is 3.
        val wrongQuestionIds = collectedQuestionIds union answerSheet.wrongQuestionIds()

        val wrongNum = SpannableString(wrongQuestionIds.count().toString())
        wrongNum.setSpan(ForegroundColorSpan(Color.RED), 0, wrongNum.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        wrongNum.setSpan(RelativeSizeSpan(1.5f), 0, wrongNum.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        wrongText.text = SpannableStringBuilder().append("本次作业你已产生 ").append(wrongNum).append(" 道错题")

        // Without a subscription, recordNumText, gotoTextView and nextButton keep their layout
        // defaults.
        if (account.subscribed(testPaper.ticketCode)) {
            val collectionNum = SpannableString(collectedQuestionIds.size.toString())
            collectionNum.setSpan(ForegroundColorSpan(Color.RED), 0, collectionNum.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            collectionNum.setSpan(RelativeSizeSpan(1.5f), 0, collectionNum.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            recordNumText.text = SpannableStringBuilder().append("其中 ").append(collectionNum).append(" 道错题进入错题袋")
            gotoTextView.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
        }

        cancelButton.setOnClickListener {
            dismiss()
        }
        nextButton.setOnClickListener {
            // Dismissing first closes the dialog before the caller's action runs.
            dismiss()
            closeAction.invoke()
        }
    }
}
