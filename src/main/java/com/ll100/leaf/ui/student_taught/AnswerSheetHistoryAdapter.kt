/*
 * Shows a test paper's submitted answer records as RecyclerView rows, each with its submit time,
 * the time spent and a score rendered by the paper's grading standard. The adapter only reads the
 * list and the paper it is given. Tapping a row hands that record to the selectAnswerSheet
 * callback, so what happens next is up to the caller.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.utils.AccuracyFormatter
import com.ll100.leaf.utils.DateFormatUtils

//  answer sheet history recycle adapter
class AnswerSheetHistoryAdapter(
        private val answerSheetHistories: List<AnswerRecord>,
        private val testPaper: TestPaper,
        context: Context,
        val selectAnswerSheet: (AnswerRecord) -> Unit
) : androidx.recyclerview.widget.RecyclerView.Adapter<AnswerSheetHistoryAdapter.AnswerSheetHistoryViewHolder>() {

    override fun onBindViewHolder(holder: AnswerSheetHistoryViewHolder, position: Int) {
        val answerRecord = answerSheetHistories[position]
        // Every record shown must have submittedAt set; the time is formatted with the shared
        // date-time pattern.
        holder.createdAtTextView.text = "${DateFormatUtils.formatDateChina(answerRecord.submittedAt!!, DateFormatUtils.dateTimePattern)}"
        // A missing spentTime still shows the label, with an empty value after it.
        holder.spentTimeTextView.text = "用时：${answerRecord.spentTime?.let { DateFormatUtils.formatMinuteSecond(it) } ?: ""}"

        holder.contentLayout.setOnClickListener {
            selectAnswerSheet(answerRecord)
        }

        val standard = testPaper.standard
        // The paper's standard decides both the label and how accuracy is turned into a grade
        // pair, and buildScoreText renders that pair for the same standard.
        val pair = AccuracyFormatter.toGrade(answerRecord.accuracy, standard)
        holder.tagTextView.text = standard.label()
        holder.tagValueTextView.text = AccuracyFormatter.buildScoreText(standard, pair)

        // Rows are recycled, so both branches must set the divider's visibility; with 3 records
        // only position 2 hides its divider.
        if (position == itemCount - 1) {
            holder.dividerView.visibility = View.GONE
        } else {
            holder.dividerView.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerSheetHistoryViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.answer_sheet_history_item, parent, false)
        return AnswerSheetHistoryViewHolder(itemView)
    }

    override fun getItemCount(): Int = answerSheetHistories.size

    inner class AnswerSheetHistoryViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        // 作答记录的记录时间 textView
        val createdAtTextView = view.findViewById<TextView>(R.id.answer_sheet_history_created_at_textView)
        // 作答记录的用时 textView
        val spentTimeTextView = view.findViewById<TextView>(R.id.answer_sheet_history_spent_time_textView)
        val contentLayout = view.findViewById<RelativeLayout>(R.id.answer_sheet_history_content_layout)

        // 标准名称标签
        val tagTextView = view.findViewById<TextView>(R.id.answer_sheet_history_tag)
        // 按标准展示的结果
        val tagValueTextView = view.findViewById<TextView>(R.id.answer_sheet_history_tag_value)

        val dividerView = view.findViewById<View>(R.id.divider_view)
    }
}
