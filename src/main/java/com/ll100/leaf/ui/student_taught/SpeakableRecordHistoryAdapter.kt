/*
 * Binds each answer record into one row of a history list: the row shows when the record was
 * created, how long it took, and a grade tag computed against the standard of the courseware given
 * to the adapter. Tapping the row's content area passes that row's record to the callback supplied
 * by the caller.
 */
package com.ll100.leaf.ui.student_taught

import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.AnswerRecord2
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.DateFormatUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * The list passed in becomes the adapter's data. Every row reads the same courseware, so all rows
 * grade and label their scores with one shared standard.
 */
class SpeakableRecordHistoryAdapter(speakableRecords: List<AnswerRecord2>, private val courseware: Courseware, val selectSpeakableRecord: (AnswerRecord2) -> Unit) : BaseQuickAdapter<AnswerRecord2, BaseViewHolder>(R.layout.answer_sheet_history_item, speakableRecords) {

    override fun convert(holder: BaseViewHolder, speakableRecord: AnswerRecord2) {
        val createdAtTextView = holder.itemView.findViewById(R.id.answer_sheet_history_created_at_textView) as TextView
        val spentTimeTextView = holder.itemView.findViewById(R.id.answer_sheet_history_spent_time_textView) as TextView
        val contentLayout = holder.itemView.findViewById(R.id.answer_sheet_history_content_layout) as RelativeLayout
        val tagTextView = holder.itemView.findViewById(R.id.answer_sheet_history_tag) as TextView
        val tagValueTextView = holder.itemView.findViewById(R.id.answer_sheet_history_tag_value) as TextView

        createdAtTextView.setText(DateFormatUtils.formatDateChina(speakableRecord.createdAt, DateFormatUtils.dateTimePattern))
        // When spentTime is null, the prefix label is still shown with nothing after it; the view
        // is not hidden.
        spentTimeTextView.text = "用时：" + (if (speakableRecord.spentTime != null) DateFormatUtils.formatMinuteSecond(speakableRecord.spentTime!!) else "")
        // A new listener is set on every bind, replacing one left on a recycled row, so the
        // callback always receives the record bound now.
        contentLayout.setOnClickListener {
            selectSpeakableRecord(speakableRecord)
        }

        val standard = courseware.standard
        // The grade is computed from the record's accuracy under the courseware standard, and the
        // tag label comes from that same standard, so the two texts always agree.
        val gradeInfo = AccuracyFormatter.toGrade(speakableRecord.accuracy, standard)
        tagTextView.text = standard.label()
        tagValueTextView.text = AccuracyFormatter.buildScoreText(standard, gradeInfo)
    }

}
