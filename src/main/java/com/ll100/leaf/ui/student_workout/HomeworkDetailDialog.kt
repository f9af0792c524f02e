/*
 * Shows an assignment's details in a dialog that fills the screen width. onCreate inflates the
 * layout, wires the dismiss button and fills the shared assignment fields. It then picks
 * test-paper or courseware binding, depending on whether testPaper is non-null. The shared fields
 * come from workathon and studentHomework, and the mode-specific ones come from homework with
 * either testPaper or coursewareCode.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ll100.bang_math.R
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.utils.DateFormatUtils
import kotterknife.bindView

class HomeworkDetailDialog(context: Context,
                           private val workathon: Assignment,
                           private val homework: CoursewareDetail,
                           private val studentHomework: HomeworkPaperStatistic?,
                           private val testPaper: TestPaper?,
                           private val coursewareCode: String)
    : AlertDialog(context) {

    /**
     * Each view is looked up lazily by id in the dialog's content, so none of these may be read
     * before setContentView runs in onCreate.
     */
    val assignerNameTextView: TextView by bindView(R.id.homework_detail_assigner_name)
    val clazzFullnameTextView: TextView by bindView(R.id.homework_detail_clazz_fullname)
    val publishedOnTextView: TextView by bindView(R.id.homework_detail_published_on)
    val deadlineOnTextView: TextView by bindView(R.id.homework_detail_deadline_on)
    val remarkTextView: TextView by bindView(R.id.homework_detail_remark)
    val volumeNameTextView: TextView by bindView(R.id.homework_detail_series_volume_name)
    val textbookSeriesTextView: TextView by bindView(R.id.homework_detail_textbook_series)
    val questionCountTextView: TextView by bindView(R.id.homework_detail_question_count)
    val totalScoreTextView: TextView by bindView(R.id.homework_detail_total_score)
    val spentTimeTextView: TextView by bindView(R.id.homework_detail_spent_time)
    val dismissButton: Button by bindView(R.id.homework_detail_dismiss)
    val questionCountLayout: LinearLayout by bindView(R.id.homework_detail_question_count_layout)
    val totalScoreLayout: LinearLayout by bindView(R.id.homework_detail_total_score_layout)
    val courseTitleLayout: LinearLayout by bindView(R.id.homework_detail_courseware_layout)
    val coursewareTitle: TextView by bindView(R.id.homework_detail_courseware_title)
    val coursewareCodeTextView: TextView by bindView(R.id.homework_detail_courseware_code)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must precede every bind call below, because the bound views are found in this layout.
        setContentView(R.layout.dialog_homework_detail)
        dismissButton.setOnClickListener { dismiss() }
        bindCommonInfo()
        // This null check is the precondition for bindTestPaperInfo, which dereferences testPaper
        // with !!.
        if(testPaper != null) {
            bindTestPaperInfo()
        } else {
            bindCoursewareInfo()
        }
    }

    override fun show() {
        super.show()
        // Makes the dialog as wide as the screen while its height follows the content; the
        // modified attributes are assigned back to the window so the change is applied.
        val lp = window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.attributes = lp
    }

    /**
     * Courseware mode hides the question-count and total-score rows and shows the courseware title
     * row; the code shown comes from the constructor argument, not from homework.
     */
    fun bindCoursewareInfo() {
        questionCountLayout.visibility = View.GONE
        totalScoreLayout.visibility = View.GONE
        courseTitleLayout.visibility = View.VISIBLE
        coursewareTitle.text = homework.coursewareName
        volumeNameTextView.text = homework.schoolbook.fullname
        textbookSeriesTextView.text = homework.textbookName
        coursewareCodeTextView.text = coursewareCode

    }

    fun bindTestPaperInfo() {
        volumeNameTextView.text = homework.schoolbook.fullname
        textbookSeriesTextView.text = homework.textbookName

        // If homework names a partition, its count, score and title are shown; otherwise the whole
        // paper's values are used.
        homework.testPaperPartitionId?.let { homework_partition_id ->
            val testPaperPartition = testPaper!!.partitions.first { it.id == homework_partition_id }
            questionCountTextView.text = testPaperPartition.questionsCount.toString()
            totalScoreTextView.text = testPaperPartition.totalScore.toString()
            // The title joins paper and partition names with one space, e.g. paper "Unit 3" and
            // partition "Part A" give "Unit 3 Part A".
            coursewareTitle.text = testPaper.name + " " + testPaperPartition.name
        } ?: run {
            questionCountTextView.text = testPaper!!.questionsCount.toString()
            totalScoreTextView.text = testPaper.totalScore
            coursewareTitle.text = testPaper.name
        }
        // In both branches the code comes from the test paper.
        coursewareCodeTextView.text = testPaper!!.code
    }

    fun bindCommonInfo() {
        assignerNameTextView.text  = workathon.assignerName
        clazzFullnameTextView.text = workathon.clazz.fullname

        // A null or empty remark is shown as the "无" placeholder.
        remarkTextView.text = if (workathon.remark == null || workathon.remark!!.isEmpty()) "无" else workathon.remark

        publishedOnTextView.text = DateFormatUtils.formatDate(workathon.publishedAt, DateFormatUtils.dateTimePattern)
        // The published time uses formatDate and the deadline uses formatDateChina, both with the
        // same date-time pattern.
        deadlineOnTextView.text = DateFormatUtils.formatDateChina(workathon.deadlineAt, DateFormatUtils.dateTimePattern)

        // The finish time is shown only when a statistic exists and reports finished, which
        // assumes finishedAt is non-null in that case; a missing or unfinished statistic shows
        // "无".
        if(studentHomework != null) {
            if(studentHomework.isFinished()) {
                spentTimeTextView.text = DateFormatUtils.formatDateChina(studentHomework.finishedAt!!, DateFormatUtils.dateTimePattern)
            } else {
                spentTimeTextView.text = "无"
            }
        } else {
            spentTimeTextView.text = "无"
        }
    }
}
