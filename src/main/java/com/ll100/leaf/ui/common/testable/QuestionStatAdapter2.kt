/*
 * Shows question statistics grouped by heading. Each row is one TextEntry key of the headings map.
 * A row gets either a primary or a secondary header layout, followed by a grid of that heading's
 * questions. The grid uses a nested QuestionStatAdapter, which is given the click callback,
 * display style, answers and revision records.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.AnswerRecord3
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import com.ll100.leaf.utils.ScreenUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * Rows follow the LinkedHashMap's insertion order. The keys are copied into a list once here, so
 * keys added to the map later do not become rows.
 */
class QuestionStatAdapter2(private val headings: LinkedHashMap<TextEntry, List<QuestionItem>>, private val style: PageDisplayStyle, private val onItemClick: (Long) -> Unit, private val revisionItems: List<AnswerRecord3> = ArrayList(), private val answerRecords: List<Answer>? = ArrayList()) :
    BaseQuickAdapter<TextEntry, BaseViewHolder>(R.layout.item_question_stat, headings.keys.toList())
{
    override fun convert(holder: BaseViewHolder, headerPage: TextEntry) {
        // A heading with no entry is treated as having no questions, which hides its grid.
        val question = headings.get(headerPage) ?: ArrayList()
        with(holder.itemView) {

            var headerView: View
            val viewGroup = findViewById<LinearLayout>(R.id.header_page_section)
            // Row views are reused, so old headers must be removed or they would pile up.
            viewGroup.removeAllViews()

            // primaryHeading only chooses the layout. The heading text goes into the same position
            // either way.
            if (headerPage.primaryHeading) {
                headerView = LayoutInflater.from(viewGroup.context).inflate(R.layout.workathon_statistics_header, viewGroup, false)
                headerView.findViewById<TextView>(R.id.workathon_statistics_header).text = headerPage.text
                viewGroup.addView(headerView)
            } else {
                headerView = LayoutInflater.from(viewGroup.context).inflate(R.layout.workathon_statistics_secondary_header, viewGroup, false)
                headerView.findViewById<TextView>(R.id.workathon_statistics_secondary_header).text = headerPage.text
                viewGroup.addView(headerView)
            }

            val pageGridView = findViewById<ExpandableGridView>(R.id.question_page_section)
            if (question.isEmpty()) {
                // The grid is hidden, not emptied, when a heading has no questions.
                pageGridView.visibility = View.GONE
            } else {
                pageGridView.visibility = View.VISIBLE
                // The column count is recomputed from the screen on every bind.
                val colNum = ScreenUtils.columnCount(context, 55f)
                pageGridView.numColumns = colNum
                // A new inner adapter is built on each bind, so the grid always shows this
                // heading's questions.
                pageGridView.adapter = QuestionStatAdapter(question, onItemClick, style, answerRecords, revisionItems)
            }
        }
    }

}
