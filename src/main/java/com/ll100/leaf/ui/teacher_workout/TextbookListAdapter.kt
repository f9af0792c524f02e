/*
 * List adapter that binds each textbook category to a row. Each row shows the textbook's name, how
 * many of the shared chosen coursewares belong to it, and a divider. The chosen list is held by
 * reference, so the counts follow its contents each time the rows are rebound.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.CoursewareCategory
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TextbookListAdapter(textbooks: List<CoursewareCategory>, private val choseCoursewares: ArrayList<CoursewareRef>)
    : BaseQuickAdapter<CoursewareCategory, BaseViewHolder>(
        R.layout.teacher_publish_textbook_list_item, textbooks
) {
    override fun convert(helper: BaseViewHolder, textbook: CoursewareCategory) {

        val itemView = helper.itemView
        val title = itemView.findViewById<TextView>(R.id.teacher_publish_textbook_item_title)
        title.text = textbook.name

        val countTextView = itemView.findViewById<TextView>(R.id.teacher_publish_textbook_item_courseware_count)
        // Counts the chosen coursewares whose textbookId equals this row's id; two such picks give
        // 2.
        setCourseCountText(countTextView, choseCoursewares.filter { it.textbookId == textbook.id }.count())

        val dividerView = itemView.findViewById<View>(R.id.divider_view)
        dividerView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.border_secondary_color))
        // Only the row equal to the final data item loses its divider, so the list does not end
        // with a line.
        if (data.last() == textbook) {
            dividerView.visibility = View.GONE
        }
    }

    /**
     * A count of zero or less hides the label; 3 shows it as 已选 3 项.
     */
    fun setCourseCountText(countTextView: TextView, i: Int) {
        if (i <= 0) {
            countTextView.visibility = View.GONE
        } else {
            countTextView.visibility = View.VISIBLE
            countTextView.text = "已选 ${i} 项"
        }
    }
}
