/*
 * Fills a homework summary header from a student list, paper statistics, courseware details and an
 * assignment. The init block inflates the layout into this view, which every bound field relies
 * on. bindWorkathon then writes counts, names and times and sets the check button, and showGraded
 * disables that button once grading is complete.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import androidx.percentlayout.widget.PercentRelativeLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.utils.TimeFormatter
import kotterknife.bindView

class WorkathonTestPaperHeader(context: Context, attrs: AttributeSet) : PercentRelativeLayout(context, attrs) {

    val totalCountTextView by bindView<TextView>(R.id.workathon_listen_text_sum_count)
    val coursewareNameTextView by bindView<TextView>(R.id.workathon_homework_courseware_name)
    val publishTimeTextView by bindView<TextView>(R.id.workathon_homework_published_time)
    val finishedCountTextView by bindView<TextView>(R.id.workathon_listen_text_finished_count)
    val checkHomeworkButton by bindView<Button>(R.id.teacher_homework_check_button)
    val deadlineAtTextView by bindView<TextView>(R.id.workathon_homework_deadline_time)

    init {
        // Attaches the inflated children to this view, so the bindView lookups above can find
        // their ids.
        LayoutInflater.from(context).inflate(R.layout.workathon_test_paper_header, this)
    }

    fun bindWorkathon(workathoners: List<ClassStudent>?, homeworkPapers: List<HomeworkPaperStatistic>?, homework: CoursewareDetail, workathon: Assignment) {
        totalCountTextView.text = workathoners?.size.toString()
        coursewareNameTextView.text = homework.coursewareName
        publishTimeTextView.text = "布置时间: " + TimeFormatter.format(workathon.publishedOn, TimeFormatter.timeFormat())

        // A null deadline shows "不限制" instead of a date; the deadline uses the date format, while
        // the publish time above uses the time format.
        val deadlineAtStr = workathon.deadlineAt?.let {
            TimeFormatter.format(it, TimeFormatter.dateFormat())
        } ?: "不限制"
        deadlineAtTextView.text = "截止时间: " + deadlineAtStr

        val submitCount = homeworkPapers?.filter{ it.isFinished }?.size
        // Counts every checked paper, not only the finished ones.
        val gradeCount = homeworkPapers?.filter{ it.checked }?.size

        finishedCountTextView.text = submitCount.toString()

        // With no finished papers, the button is disabled and shows "未提交". With 5 finished and 5
        // checked, showGraded runs; with 5 finished and 3 checked, the button keeps its current
        // state.
        if (submitCount == 0) {
            checkHomeworkButton.isEnabled = false
            checkHomeworkButton.text = "未提交"
        } else {
            if (gradeCount == submitCount) {
                showGraded()
            }
        }
    }

    fun showGraded() {
        checkHomeworkButton.isEnabled = false
        checkHomeworkButton.text = "已批改"
    }

}
