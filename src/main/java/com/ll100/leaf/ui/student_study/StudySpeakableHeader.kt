/*
 * Header view for a speakable study record. It shows the unit and volume names and the textbook
 * text. Once a record exists, it also shows the record's grade, standard label, finish time and
 * spent time. Spent time is kept in the SpentTimeAware fields, and showResult copies it from the
 * record. bindResult therefore fills the result and the time text in one call, while bindUnit only
 * re-renders whatever spentTime was stored before.
 */
package com.ll100.leaf.ui.student_study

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
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Chapter
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.SpentTimeAware
import com.ll100.leaf.utils.DateFormatUtils
import io.reactivex.disposables.Disposable
import kotterknife.bindView

class StudySpeakableHeader(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), SpentTimeAware {
    override var spentTimeInterval: Disposable? = null
    override var spentTime: Long? = null
    val resultLinearLayout: LinearLayout by bindView(R.id.homework_speakable_result_layout)
    val resultValueTextView: TextView by bindView(R.id.study_speakable_result_value)
    val totalScoreTextView: TextView by bindView(R.id.study_total_score)
    val resultTagTextView: TextView by bindView(R.id.study_speakable_result_tag)
    val coursewareTextView: TextView by bindView(R.id.homework_speakable_courseware)
    val textbookTextView: TextView by bindView(R.id.homework_speakable_textbook)
    val schoolbookTextView: TextView by bindView(R.id.homework_speakable_schoolbook)
    val spentTimeTextView: TextView by bindView(R.id.homework_header_spent_time)
    val finishedAtTextView: TextView by bindView(R.id.homework_header_finish_at)
    val startButton : Button by bindView(R.id.homework_test_paper_header_start_button)

    /**
     * Inflation has to happen first, because the bound views are looked up among the children of
     * this layout.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.study_speakable_record_header, this)
    }

    fun bindUnit(unitText: Chapter, schoolbook: Schoolbook){
        coursewareTextView.text = unitText.name
        schoolbookTextView.text = schoolbook.volumeName
        updateSpentTime()
    }

    /**
     * Order matters: showResult sets spentTime from the record before updateSpentTime renders it.
     */
    fun bindResult(audioQuestion: SpeakableRecord?, courseware: Courseware){
        showResult(audioQuestion, courseware)
        updateSpentTime()
    }

    /**
     * While spentTime is null, a not-started message is shown instead of a minute-second duration.
     */
    fun updateSpentTime() {
        spentTime?.let {
            spentTimeTextView.text = "" + DateFormatUtils.formatMinuteSecond(it)
        } ?: kotlin.run {
            spentTimeTextView.text = "所用时间: 尚未开始"
        }
    }
    /**
     * A null record leaves every view and spentTime unchanged, including a result layout shown by
     * an earlier call.
     */
    fun showResult(audioQuestion: SpeakableRecord?, courseware: Courseware){
        audioQuestion?.let {
            totalScoreTextView.text = ""
            val standardId = courseware.standard
            // The record's accuracy is graded against the courseware's standard, and the score
            // text is built from that standard and grade.
            val tag = AccuracyFormatter.toGrade(audioQuestion.accuracy, standardId)
            resultTagTextView.setText(standardId.label())
            resultValueTextView.text = AccuracyFormatter.buildScoreText(standardId, tag)
            resultLinearLayout.visibility = View.VISIBLE
            spentTime = it.spentTime
            resultLinearLayout.visibility = View.VISIBLE
            finishedAtTextView.text = "" + DateFormatUtils.formatDate(it.createdAt, DateFormatUtils.dateTimePattern)
        }
    }

    override fun onRelease() {
    }

    fun setTextbook(type: String) {
        textbookTextView.text = type
    }
}
