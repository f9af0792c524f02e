/*
 * Renders the summary header of a study item: estimated time from a courseware, plus spent time,
 * finish time and a grade panel from either of two record types, or placeholder texts when nothing
 * is recorded or finished. The layout is inflated in the constructor, and child views are resolved
 * lazily by id, so every show method relies on that inflation. As a SpentTimer it only stores the
 * spent time it is handed and does nothing on ticks.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.AnswerRecord2
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.RankMode
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.SpentTimer
import io.reactivex.disposables.Disposable
import kotterknife.bindView

class StudyTestableHeader(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), SpentTimer {
    /**
     * Last spent time handed in through setSpentTime or taken from a speakable record; only this
     * class can write it.
     */
    var spentTime: Long? = null
        private set
    override var spentTimeInterval: Disposable? = null

    val detailTextView: TextView by bindView(R.id.homework_test_paper_header_show_detail)
    val resultLinearLayout: LinearLayout by bindView(R.id.homework_test_paper_result_layout)
    val resultValueTextView: TextView by bindView(R.id.homework_test_paper_result_value)
    val resultTagTextView: TextView by bindView(R.id.homework_test_paper_result_tag)

    val estimateTimeTextView: TextView by bindView(R.id.homework_test_paper_header_deadline_at)
    val finishedAtTextView: TextView by bindView(R.id.homework_test_paper_header_finished_time)
    val spentTimeTextView: TextView by bindView(R.id.homework_test_paper_header_spent_time)

    init {
        // Inflates children directly into this LinearLayout; the lazy bindView fields can find
        // their views only after this has run.
        LayoutInflater.from(context).inflate(R.layout.study_speakable_header, this)
    }

    override fun setSpentTime(spentTime: Long?) {
        this.spentTime = spentTime
    }

    override fun onTimerTick() {
    }

    fun showCourseware(courseware: Courseware) {
        estimateTimeTextView.text = "预估时间: ${DateFormatUtils.formatMinuteSecond(courseware.estimateTime.toLong())}"
    }

    fun showAnswerSheetHead(answerSheetHead: AnswerRecord, coursewareStandard: RankMode) {
        val spentTime = answerSheetHead.spentTime
        // A null spent time shows the not-recorded text instead of a formatted duration.
        spentTimeTextView.text = "所用时间: ${spentTime?.let { DateFormatUtils.formatMinuteSecond(it) } ?: "未记录"}"
        // submittedAt must be set here; a null value throws before any result field is filled.
        finishedAtTextView.text = "完成时间: ${DateFormatUtils.formatDate(answerSheetHead.submittedAt!!, DateFormatUtils.chineseDatePattern)}"
        // The tag shows the rank mode's label, and the value shows the accuracy converted to a
        // grade under that same mode.
        val grade = AccuracyFormatter.toGrade(answerSheetHead.accuracy, coursewareStandard)
        resultTagTextView.text = coursewareStandard.label()
        resultValueTextView.text = AccuracyFormatter.buildScoreText(coursewareStandard, grade)
        resultLinearLayout.visibility = View.VISIBLE
    }

    fun showSpeakableRecordHead(speakableRecordHead: AnswerRecord2, coursewareStandard: RankMode) {
        val spentTime = speakableRecordHead.spentTime
        spentTimeTextView.text = "所用时间: ${spentTime?.let { DateFormatUtils.formatMinuteSecond(it) } ?: "未记录"}"
        // Unlike answer records, the finish time comes from createdAt and is formatted with the
        // date-time pattern.
        finishedAtTextView.text = "完成时间: ${DateFormatUtils.formatDateChina(speakableRecordHead.createdAt, DateFormatUtils.dateTimePattern)}"
        val grade = AccuracyFormatter.toGrade(speakableRecordHead.accuracy, coursewareStandard)
        resultTagTextView.text = coursewareStandard.label()
        resultValueTextView.text = AccuracyFormatter.buildScoreText(coursewareStandard, grade)
        resultLinearLayout.visibility = View.VISIBLE

        this.spentTime = speakableRecordHead.spentTime
        resultLinearLayout.visibility = View.VISIBLE
    }

    /**
     * Resets only the two time texts; the result panel keeps whatever visibility it had.
     */
    fun clearTimes() {
        spentTimeTextView.text = "所用时间: 未记录"
        finishedAtTextView.text = "完成时间: 未记录"
    }

    /**
     * Hides the result panel, which only the two record methods make visible again.
     */
    fun showNotFinished() {
        spentTimeTextView.text = "所用时间: 尚未完成"
        finishedAtTextView.text = "完成时间: 尚未完成"
        resultLinearLayout.visibility = View.GONE
    }
}
