/*
 * Custom header view for a homework test paper that fills its inflated layout with a grade result,
 * a deadline, the finish and spent times, and a status for spoken answers. Both result methods
 * turn an accuracy into a grade under a RankMode through AccuracyFormatter, write the mode's label
 * and the score text, and then reveal the result block. showHomeworkPaper fills the finish time,
 * then calls showTimes and showSpeakableResult in turn, so the last text each of them writes is
 * what stays on screen.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.percentlayout.widget.PercentRelativeLayout
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.DateFormatUtils
import kotterknife.bindView

/**
 * The (Context, AttributeSet) constructor lets the view be declared in XML layouts.
 */
class HomeworkTestPaperHeader(context: Context, attrs: AttributeSet) : PercentRelativeLayout(context, attrs) {

    init {
        // Inflating with this view as the parent attaches the layout's children here, which the
        // bindView lookups below depend on.
        LayoutInflater.from(context).inflate(R.layout.homework_test_paper_header, this)
    }

    /**
     * The grade comes from the sheet's accuracy under the paper's own standard, and the result
     * block stays hidden until this runs.
     */
    fun showResult(answerSheet: AnswerSheet, testPaper: TestPaper) {
        val standard = testPaper.standard
        val grade = AccuracyFormatter.toGrade(answerSheet.accuracy, standard)
        resultTagTextView.setText(standard.label())
        resultValueTextView.text = AccuracyFormatter.buildScoreText(standard, grade)
        resultLinearLayout.visibility = View.VISIBLE
    }

    /**
     * Each bindView property finds its child view on first access, so it must not be read before
     * the init block has inflated the layout.
     */
    val resultTagTextView: TextView by bindView(R.id.homework_test_paper_result_tag)

    val resultValueTextView: TextView by bindView(R.id.homework_test_paper_result_value)

    val resultLinearLayout: LinearLayout by bindView(R.id.homework_test_paper_result_layout)

    val spentTimeTextView: TextView by bindView(R.id.homework_test_paper_header_spent_time)

    val finishedTimeTextView: TextView by bindView(R.id.homework_test_paper_header_finished_time)

    val deadlineAtTextView: TextView by bindView(R.id.homework_test_paper_header_deadline_at)

    val detailShowTextView: TextView by bindView(R.id.homework_test_paper_header_show_detail)

    val statusTextView: TextView by bindView(R.id.homework_status_text)

    /**
     * Throws if the assignment has no deadlineAt.
     */
    fun showDeadline(workathon: Assignment) {
        deadlineAtTextView.text = "截止时间: ${DateFormatUtils.formatDateChina(
            workathon.deadlineAt!!,
            DateFormatUtils.dateTimePattern
        )}"
    }

    /**
     * A null statistic fills both fields with the not-finished text; a non-null one with no
     * finishedAt shows that text only for the finish time.
     */
    fun showTimes(homeworkPaper: HomeworkPaperStatistic?) {
        if (homeworkPaper != null) {
            finishedTimeTextView.text =
                "完成时间: ${if (homeworkPaper.finishedAt != null) DateFormatUtils.formatDateChina(
                    homeworkPaper.finishedAt!!,
                    DateFormatUtils.dateTimePattern
                ) else "尚未完成"}"
            spentTimeTextView.text = "所用时间: ${DateFormatUtils.formatMinuteSecond(homeworkPaper.spentTime)}"
        } else {
            finishedTimeTextView.text = "完成时间: 尚未完成"
            spentTimeTextView.text = "所用时间: 尚未完成"
        }
    }

    /**
     * The finish time set here needs a non-null finishedAt, and the showTimes call right after
     * rewrites both time fields.
     */
    fun showHomeworkPaper(
        homeworkPaper: HomeworkPaperStatistic?,
        speakableRecord: SpeakableRecord?,
        standard: RankMode
    ) {
        if (homeworkPaper != null) {
            finishedTimeTextView.text =
                "完成时间: ${DateFormatUtils.formatDateChina(
                    homeworkPaper.finishedAt!!,
                    DateFormatUtils.dateTimePattern
                )}"
        } else {
            finishedTimeTextView.text = "完成时间: 尚未完成"
        }
        showTimes(homeworkPaper)

        showSpeakableResult(speakableRecord, standard)
    }

    fun showSpeakableResult(
        speakableRecord: SpeakableRecord?,
        standard: RankMode
    ) {
        // With no record, only the status text is shown and set; the result block keeps whatever
        // visibility it already had.
        if (speakableRecord != null) {
            val grade = AccuracyFormatter.toGrade(speakableRecord.accuracy, standard)
            resultTagTextView.setText(standard.label())
            resultValueTextView.text = AccuracyFormatter.buildScoreText(standard, grade)
            resultLinearLayout.visibility = View.VISIBLE
            statusTextView.visibility = View.GONE
        } else {
            statusTextView.visibility = View.VISIBLE
            statusTextView.text = "未完成"
        }
    }
}
