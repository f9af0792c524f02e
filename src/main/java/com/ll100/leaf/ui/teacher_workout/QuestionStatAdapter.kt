/*
 * Renders one list row per heading, each with a title and a grid of question cells below it. The
 * headings map drives everything: its keys, in insertion order, become the adapter's rows, and
 * each key's value supplies that row's questions. The answer-state, score and answer-sheet data is
 * passed unchanged to a WorkathonersStatisticsGridAdapter built for each row. The click callback
 * travels the same way, so a tap on a question cell reaches the caller as a PaperItem.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.ui.common.testable.QuestionItem
import com.ll100.leaf.ui.common.testable.TextEntry
import com.ll100.leaf.ui.common.widget.ExpandableGridView

import org.apache.commons.math3.fraction.BigFraction

/**
 * The row list is copied from the map's keys once, at construction. Keys added to the map later
 * appear as rows only if the adapter's data is replaced.
 */
class QuestionStatAdapter(
    private val headings: LinkedHashMap<TextEntry, List<QuestionItem>>,
    private val questionStatMapping: Map<Long, Map<Long, AnswerState>>,
    private val questionScoreMapping: Map<Long, Map<Long, BigFraction>>,
    private val currentIndex: Int,
    private var answerSheets: ArrayList<AnswerSheet>,
    private var questionRepo: ItemIdQuery, private val onItemClick: (PaperItem) -> Unit
): BaseQuickAdapter<TextEntry, BaseViewHolder>(R.layout.item_question_stat, headings.keys.toList()) {

    /**
     * Rows are recycled, so the header section is emptied before a fresh title view is inflated
     * into it. Without that step, header views from earlier binds would pile up in the container.
     */
    override fun convert(holder: BaseViewHolder, headerPage: TextEntry) {
        val root = holder.itemView
        val container = root.findViewById(R.id.header_page_section) as LinearLayout
        container.removeAllViews()

        // Primary headings get the main header layout and all others get the secondary one. Only
        // the layout differs; the text is always the entry's own.
        if (headerPage.primaryHeading) {
            val titleView = LayoutInflater.from(container.context).inflate(R.layout.workathon_statistics_header, container, false)
            val titleTextView = titleView.findViewById(R.id.workathon_statistics_header) as TextView
            titleTextView.text = headerPage.text
            container.addView(titleView)
        } else {
            val secondaryTitleView = LayoutInflater.from(container.context).inflate(R.layout.workathon_statistics_secondary_header, container, false)
            val secondaryTitleTextView = secondaryTitleView.findViewById(R.id.workathon_statistics_secondary_header) as TextView
            secondaryTitleTextView.text = headerPage.text
            container.addView(secondaryTitleView)
        }

        // A key with no mapped list is treated like an empty list, so its grid is hidden rather
        // than causing a failure.
        val questionItems = headings[headerPage] ?: arrayListOf()
        val gridView = root.findViewById(R.id.question_page_section) as ExpandableGridView

        if (questionItems.isEmpty()) {
            gridView.visibility = View.GONE
        } else {
            gridView.visibility = View.VISIBLE
            // The grid is fixed at five columns. For example, twelve questions fill three rows: 5,
            // 5 and 2.
            gridView.numColumns = 5
            gridView.adapter = WorkathonersStatisticsGridAdapter(
                questionItems,
                questionStatMapping,
                questionScoreMapping,
                currentIndex,
                answerSheets,
                onItemClick,
                questionRepo
            )
        }
    }
}
