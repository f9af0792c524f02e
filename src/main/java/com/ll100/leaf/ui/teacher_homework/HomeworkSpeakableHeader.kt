/*
 * Inflates a header layout into this LinearLayout and fills its text views with assignment, paper
 * and recording data. bindWorkathon writes the courseware name and deadline. bindHomeworkRecord
 * stores the paper's spent time, writes the finished time and hides the start button, then calls
 * refreshSpentTime and bindResult in that order. spentTime is the state shared by the bind calls
 * and the SpentTimeAware timing methods, whose default implementations are used unchanged.
 * refreshSpentTime renders whatever spentTime holds at the moment it runs.
 */
package com.ll100.leaf.ui.teacher_homework

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.SpentTimeAware
import com.ll100.leaf.utils.DateFormatUtils
import io.reactivex.disposables.Disposable
import kotterknife.bindView

@SuppressLint("SetTextI18n")
class HomeworkSpeakableHeader(context: Context, attrs: AttributeSet): LinearLayout(context, attrs), SpentTimeAware {
    /**
     * Properties required by SpentTimeAware; spentTime stays null until a paper record supplies a
     * value.
     */
    override var spentTimeInterval: Disposable? = null
    override var spentTime: Long? = null

    /**
     * Views are resolved lazily by kotterknife, so they must not be read before the init block has
     * inflated the layout into this view.
     */
    val coursewareTextView by bindView<TextView>(R.id.homework_speakable_courseware)
    val finishedTimeTextView by bindView<TextView>(R.id.homework_speakable_finished_time)
    val resultLinearLayout by bindView<LinearLayout>(R.id.homework_speakable_result_layout)
    val resultTagTextView by bindView<TextView>(R.id.homework_speakable_result_tag)
    val resultValueTextView by bindView<TextView>(R.id.homework_speakable_result_value)
    val spentTimeTextView by bindView<TextView>(R.id.homework_header_spent_time)
    val detailTextView by bindView<TextView>(R.id.homework_speakable_detail_text)
    val textbookTextView by bindView<TextView>(R.id.homework_speakable_textbook)
    val deadlineAtTextView by bindView<TextView>(R.id.homework_speakable_deadline_at)
    val startButton by bindView<Button>(R.id.homework_speakable_start_button)

    init {
        LayoutInflater.from(context).inflate(R.layout.homework_speakable_header, this)
    }

    override fun startTiming() {
        // The super<SpentTimeAware> qualifier selects the interface's default implementation
        // rather than anything inherited from LinearLayout.
        super<SpentTimeAware>.startTiming()
    }

    override fun stopTiming() {
        super<SpentTimeAware>.stopTiming()
    }

    override fun onRelease() {
    }

    // 加载Workathon
    fun bindWorkathon(workathon: Assignment, homework: CoursewareDetail) {
        coursewareTextView.text = homework.coursewareName
        // A null deadline shows the fixed no-deadline text instead of a formatted date.
        deadlineAtTextView.text = workathon.deadlineAt?.let {
            "截止时间: " + DateFormatUtils.formatDate(it, DateFormatUtils.dateTimePattern)
        } ?: "截止时间: 无"
    }

    // 加载HomeworkPaper状态
    fun bindHomeworkRecord(homeworkPaper: HomeworkPaperStatistic?, audioQuestion: SpeakableRecord?, courseware: Courseware) {
        homeworkPaper?.let {
            spentTime = it.spentTime
            // A non-null paper must carry finishedAt, because the !! assertion throws when it is
            // null.
            finishedTimeTextView.text = "完成时间: " + DateFormatUtils.formatDate(it.finishedAt!!, DateFormatUtils.dateTimePattern)
            startButton.visibility = View.GONE
        } ?: run {
            finishedTimeTextView.text = "完成时间: 尚未完成"
        }
        // Runs in both branches, so the time label always reflects the current spentTime,
        // including a value set by an earlier call.
        refreshSpentTime()
        bindResult(audioQuestion, courseware)
    }

    fun refreshSpentTime() {
        spentTime?.let {
            spentTimeTextView.text = "所用时间: " + DateFormatUtils.formatMinuteSecond(it)
        } ?: run {
            spentTimeTextView.text = "所用时间: 尚未完成"
        }
    }

    fun bindResult(audioQuestion: SpeakableRecord?, courseware: Courseware) {
        // With no recording, the result row keeps its current visibility; this method only ever
        // makes it visible.
        audioQuestion?.let {
            val standard = courseware.standard
            // The same standard is used to turn accuracy into a grade, to label the tag and to
            // build the score text, so all three stay consistent.
            val grade = AccuracyFormatter.toGrade(it.accuracy, standard)
            resultTagTextView.setText(standard.label())
            resultValueTextView.text = AccuracyFormatter.buildScoreText(standard, grade)
            resultLinearLayout.visibility = View.VISIBLE
        }
    }

    fun setTextbook(type: String) {
        textbookTextView.text = type
    }
}
