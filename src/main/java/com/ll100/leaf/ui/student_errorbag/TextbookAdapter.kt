/*
 * Renders one row per CoursewareCategory, with its name, the sum of the count fields of its
 * CoursewareStat entries found by id in groupedSummary, and those entries in a two-column
 * expandable grid fed by UnitGridAdapter.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareStat
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

internal class TextbookAdapter(unitModules: List<CoursewareCategory>,
                               private val groupedSummary: Map<Long, List<CoursewareStat>>,
                               private val context: Context,
                               private val onItemClicked: (CoursewareStat) -> Unit) :
    BaseQuickAdapter<CoursewareCategory, BaseViewHolder>(R.layout.item_stats_unit_module, unitModules) {

  override fun convert(holder: BaseViewHolder, textbook: CoursewareCategory) {
    holder.itemView.run {
      val unitModuleNameText = findViewById<TextView>(R.id.unit_module_name_text)
      unitModuleNameText.text = textbook.name

      val summaryList = groupedSummary[textbook.id]
      // A category with no group gets an empty list, showing "0 题" and an empty grid instead of
      // failing.
      val currentList = summaryList ?: mutableListOf()
      val totalCountTextView = findViewById<TextView>(R.id.total_count_text)
      val gridView = findViewById<ExpandableGridView>(R.id.gridView)
      // For example, counts 3 and 4 give "7 题".
      val questionCount = currentList.sumBy { it.count }
      totalCountTextView.text = "$questionCount 题"

      // A recycled row gets a new grid adapter on every bind, so it never shows another category's
      // stats.
      gridView.adapter = UnitGridAdapter(context, currentList, onItemClicked)
      gridView.numColumns = 2
    }
  }
}
