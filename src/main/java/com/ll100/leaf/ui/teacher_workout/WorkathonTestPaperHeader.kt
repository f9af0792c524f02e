/*
 * Heads an assignment's test paper: it inflates its layout and, through bindWorkathon, shows the
 * publish time and deadline formatted with DateFormatUtils.dateTimePattern.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.percentlayout.widget.PercentRelativeLayout
import com.ll100.bang_math.R
import com.ll100.leaf.model.Assignment
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.utils.DateFormatUtils
import kotterknife.bindView

class WorkathonTestPaperHeader : PercentRelativeLayout {
    val publishTimeTextView: TextView by bindView(R.id.workathon_homework_published_time)
    val deadlineAtTextView: TextView by bindView(R.id.workathon_homework_deadline_time)
    val publishButton: TextView by bindView(R.id.publish_button)

    /**
     * Inflating into this view in the XML constructor makes the three bound TextViews findable.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.workathon_test_paper_header, this)
    }

    fun bindWorkathon(workathon: Assignment, homework: CoursewareDetail) {
        val formatDate = DateFormatUtils.formatDate(workathon.publishedAt, DateFormatUtils.dateTimePattern)
        publishTimeTextView.text = "布置时间: $formatDate"
        // A null deadline shows "不限制" instead of a date, because the let formats only a non-null
        // value.
        val formatDeadlineAt = workathon.deadlineAt?.let { DateFormatUtils.formatDate(it, DateFormatUtils.dateTimePattern) } ?: "不限制"
        deadlineAtTextView.text = "截止时间: $formatDeadlineAt"
    }
}
