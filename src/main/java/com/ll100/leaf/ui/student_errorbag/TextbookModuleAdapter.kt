/*
 * Binds one row per CoursewareCategory: its name, the summed count of its CoursewareStat entries
 * with a "题" suffix, and a two-column ExpandableGridView. The grid's adapter receives those
 * entries, the click callback and coursewareIds; entries are found by category id in the map built
 * by SchoolbookTextbookStatAdapter.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.CoursewareStat
import com.ll100.leaf.ui.common.widget.ExpandableGridView

class TextbookModuleAdapter(unitModules: List<CoursewareCategory>,
                            private val groupedSummary: Map<Long, List<CoursewareStat>>
                            , private val context: Context,
                            private val onItemClicked: (Long) -> Unit,
                            private val coursewareIds: List<Long>) : BaseQuickAdapter<CoursewareCategory, BaseViewHolder>(
   R.layout.item_stats_unit_module, unitModules) {

    override fun convert(holder: BaseViewHolder, textbook: CoursewareCategory) {
        holder.itemView.run {
            findViewById<TextView>(R.id.unit_module_name_text).text = textbook.name
            // A category missing from the map gets an empty list, so the total reads "0 题" and the
            // grid gets no entries.
            val summary = groupedSummary[textbook.id]?: ArrayList()
            val gridView = findViewById<ExpandableGridView>(R.id.gridView)
            // Adds every entry's count, e.g. entries with counts 3 and 5 give "8 题".
            findViewById<TextView>(R.id.total_count_text).text = "${summary.map { it.count }.sum()} 题"

            val unitGridAdapter = UnitGridAdapter2(this@TextbookModuleAdapter.context, summary, onItemClicked, coursewareIds)
            gridView.adapter = unitGridAdapter
            gridView.numColumns = 2
        }
    }
}
