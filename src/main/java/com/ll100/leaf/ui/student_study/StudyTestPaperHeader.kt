/*
 * Header for a test paper study screen that inflates its layout in init and has show methods that
 * fill labelled text views from a TestPaper, Courseware, Schoolbook and AnswerSheet.
 * showTotalScore writes "not finished" placeholders for the spent and finish time.
 * showAnswerResult later overwrites them with real values and reveals the result row. The answer
 * button is switched by the enable and disable methods.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import androidx.percentlayout.widget.PercentRelativeLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotterknife.bindView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.DateFormatUtils

class StudyTestPaperHeader(context: Context, attrs: AttributeSet): PercentRelativeLayout(context, attrs) {
    fun showTotalScore(testPaper: TestPaper) {
        totalScoreTextView.text = "总分: ${testPaper.totalScore}"
        spentTimeTextView.text = "所用时间: 尚未完成"
        finishTimeTextView.text = "完成时间: 尚未完成"
    }

    fun showCourseware(courseware: Courseware) {
        coursewareTextView.text = courseware.name
    }

    fun showAnswerResult(answerSheet: AnswerSheet, testPaper: TestPaper) {
        // A null spentTime falls back to the same not-finished placeholder that showTotalScore
        // writes.
        spentTimeTextView.text =
                answerSheet.spentTime?.let { "所用时间: ${DateFormatUtils.formatMinuteSecond(it)}" }
                        ?: "所用时间: 尚未完成"
        finishTimeTextView.text =
                "完成时间: ${DateFormatUtils.formatDate(answerSheet.createdAt, DateFormatUtils.dateTimePattern)}"

        val standard = testPaper.standard
        // The grade comes from the sheet's accuracy checked against the paper's standard, and is
        // then formatted together with that standard.
        val resultHint = AccuracyFormatter.toGrade(answerSheet.accuracy, standard)
        resultTagTextView.setText(standard.label())
        resultValueTextView.text = AccuracyFormatter.buildScoreText(standard, resultHint)
        // The result row is made visible only here, and nothing in this class hides it again.
        resultLinearLayout.visibility = View.VISIBLE
    }

    fun showSchoolbook(schoolbook: Schoolbook) {
        schoolbookTextView.text = schoolbook.volumeName
        schoolbookSeriesTextView.setText(schoolbook.series)
    }

    fun disableAnswerButton() {
        answerButton.isEnabled = false
    }

    fun enableAnswerButton() {
        answerButton.isEnabled = true
    }

    /**
     * kotterknife's bindView looks each view up lazily on first access. These properties therefore
     * work only after init has inflated the layout, even though they are declared before init.
     */
    val answerButton by bindView<Button>(R.id.study_answer_button)
    val coursewareTextView by bindView<TextView>(R.id.study_text_courseware)
    val schoolbookTextView by bindView<TextView>(R.id.study_text_textbook)
    val schoolbookSeriesTextView by bindView<TextView>(R.id.study_text_schoolbook)
    val totalScoreTextView by bindView<TextView>(R.id.study_total_score)
    val spentTimeTextView by bindView<TextView>(R.id.study_text_spent_time)
    val finishTimeTextView by bindView<TextView>(R.id.study_text_finished_time)
    val resultLinearLayout by bindView<LinearLayout>(R.id.study_test_paper_result_layout)
    val resultTagTextView by bindView<TextView>(R.id.study_test_paper_result_tag)
    val resultValueTextView by bindView<TextView>(R.id.study_test_paper_result_value)

    init {
        LayoutInflater.from(context).inflate(R.layout.study_test_paper_header, this)
    }
}
