/*
 * Lists paper items for homework checking, one row per item. Each row shows the question number,
 * the question's type text and how many unchecked answer sheets that question has. Tapping a row
 * passes the item to clickQuestionItemAction. Questions are resolved through questionRepo.index.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.ui.common.widget.ItemListAdapter

class HomeworkCheckDetailAdapter(
        testPaperEntries: List<PaperItem>,
        private val uncheckedAnswerSheets: Map<Long, Set<AnswerSheet>>,
        private val questionRepo: ItemIdQuery,
        val clickQuestionItemAction: ((PaperItem) -> Unit)
        ) : ItemListAdapter<PaperItem>(testPaperEntries.toMutableList()) {
    init {
        setItemLayoutId(R.layout.homework_check_detail_item)
    }

    override fun bindItemView(context: Context, convertView: View, testPaperEntry: PaperItem) {
        val questionIndex = questionRepo.index
        // A null questionId is looked up as -1. The !! throws if no question matches, so every
        // entry must resolve in the index.
        val question = questionIndex.findLast(testPaperEntry.questionId ?: -1)!!

        val titleTextView = convertView.findViewById<TextView>(R.id.homework_check_title)
        val studentAmountTextView = convertView.findViewById<TextView>(R.id.homework_check_student_amount)

        titleTextView.text = "${testPaperEntry.questionNo}.  ${question.getTypeText()}"
        // Counts are keyed by the resolved question's id, not by the paper item.
        studentAmountTextView.text = uncheckedAnswerSheets[question.id]?.size.toString()

        convertView.setOnClickListener { v ->
            clickQuestionItemAction(testPaperEntry)
        }
    }
}
