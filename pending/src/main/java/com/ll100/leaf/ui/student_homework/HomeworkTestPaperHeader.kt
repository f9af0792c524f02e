/*
 * Header view for a homework test paper that inflates its own layout and fills its text views
 * through separate bind methods. The data it binds comes from the assignment, courseware, paper
 * statistic and score records. bindHomeworkState combines the others: it writes the finished-time
 * text, then calls bindFinishedTime, which rewrites it, and then bindResult. Visibility only
 * changes one way here. The result row is made visible when a score is bound and is never hidden
 * again. The start button is hidden whenever a statistic exists and is never shown again.
 */
package com.ll100.leaf.ui.student_homework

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
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.TimeFormatter

class HomeworkTestPaperHeader(context: Context, attrs: AttributeSet): PercentRelativeLayout(context, attrs) {

    val startButton: Button by bindView(R.id.homework_test_paper_header_start_button)
    val courseTextView: TextView by bindView(R.id.homework_test_paper_header_courseware)
    val finishedTimeTextView: TextView by bindView(R.id.homework_test_paper_header_finished_time)
    val detailShowTextView: TextView by bindView(R.id.homework_test_paper_header_show_detail)
    val spentTimeTextView: TextView by bindView(R.id.homework_test_paper_header_spent_time)
    val deadlineAtTextView: TextView by bindView(R.id.homework_test_paper_header_deadline_at)
    val partNameTextView: TextView by bindView(R.id.homework_test_paper_header_part_name)
    val resultLinearLayout: LinearLayout by bindView(R.id.homework_test_paper_result_layout)
    val resultTagTextView: TextView by bindView(R.id.homework_test_paper_result_tag)
    val resultValueTextView: TextView by bindView(R.id.homework_test_paper_result_value)
    val statusTextView: TextView by bindView(R.id.homework_status_text)


    init {
        // Inflating in init attaches the children to this view before any bindView property is
        // read; those lookups resolve lazily on first access.
        LayoutInflater.from(context).inflate(R.layout.homework_test_paper_header, this)
    }

    fun bindWorkathon(workathon: Assignment, homework: CoursewareDetail) {
        courseTextView.text = homework.coursewareName
        // A missing deadline still shows the label, followed by a "none" value rather than a
        // formatted time.
        if (workathon.deadlineAt != null) {
            deadlineAtTextView.text = "截止时间: " + TimeFormatter.format(workathon.deadlineAt!!, TimeFormatter.defaultPattern())
        } else {
            deadlineAtTextView.text = "截止时间: 无"
        }
        // Without a partition name the part row is GONE, so it takes no space in the layout.
        if (homework.partitionName != null) {
            partNameTextView.visibility = View.VISIBLE
            partNameTextView.text = homework.partitionName
        } else {
            partNameTextView.visibility = View.GONE
        }
    }

    /**
     * A non-null statistic means the paper has been started. In that case the start button is
     * hidden, the finished time is shown, or the not-finished text if finishedAt is null, and
     * spentTime is formatted as a duration. With null, both texts show the not-finished text and
     * the button's visibility is left unchanged.
     */
    fun bindFinishedTime(homeworkPaper: HomeworkPaperStatistic?) {
        if (homeworkPaper != null) {
            startButton.visibility = View.GONE
            finishedTimeTextView.text = "完成时间: " + if (homeworkPaper.finishedAt != null) TimeFormatter.format(homeworkPaper.finishedAt!!, TimeFormatter.defaultPattern()) else "尚未完成"
            spentTimeTextView.text = "用时: " + TimeFormatter.formatDuration(homeworkPaper.spentTime)
        } else {
            finishedTimeTextView.text = "完成时间: 尚未完成"
            spentTimeTextView.text = "所用时间: 尚未完成"
        }
    }

    fun bindAnswerSheet(answerSheet: AnswerSheet, testPaper: TestPaper) {
        val standard = testPaper.standard
        // resultPair maps the accuracy and the paper's standard to a tag text and a value;
        // formatValue then renders that value under the same standard.
        val pair = AccuracyFormatter.resultPair(answerSheet.accuracy, standard)
        resultTagTextView.text = pair.first
        resultValueTextView.text = AccuracyFormatter.formatValue(standard, pair.second)
        resultLinearLayout.visibility = View.VISIBLE

    }

    fun bindHomeworkState(homeworkPaper: HomeworkPaperStatistic?, audioQuestion: SpeakableRecord?, courseware: Courseware) {
        if (homeworkPaper != null) {
            // A null finishedAt shows the placeholder. The text written here is then
            // replaced by bindFinishedTime below.
            finishedTimeTextView.text = "完成时间: " + if (homeworkPaper.finishedAt != null) TimeFormatter.format(homeworkPaper.finishedAt!!, TimeFormatter.defaultPattern()) else "尚未完成"
            startButton.visibility = View.GONE
        } else {
            finishedTimeTextView.text = "完成时间: 尚未完成"
        }

        bindFinishedTime(homeworkPaper)
        // The result row comes from the speakable record scored against the courseware's standard,
        // not from an answer sheet.
        bindResult(audioQuestion, courseware)
    }

    fun bindResult(audioQuestion: SpeakableRecord?, courseware: Courseware) {
        // A null record leaves the result row untouched, so a row made visible earlier keeps its
        // previous values.
        if (audioQuestion != null) {
            val standard = courseware.standard
            val pair = AccuracyFormatter.resultPair(audioQuestion.accuracy, standard)
            resultTagTextView.text = pair.first
            resultValueTextView.text = AccuracyFormatter.formatValue(standard, pair.second)
            resultLinearLayout.visibility = View.VISIBLE
        }
    }
}
