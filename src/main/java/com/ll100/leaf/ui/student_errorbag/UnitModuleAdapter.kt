/*
 * Renders one row per Textbook, with its name, the total of the count fields of its
 * UnitModuleSummary entries looked up by id in groupedSummary, and a two-column expandable grid.
 * UnitGridAdapter4 receives both the textbook's units that have entries and the entries
 * themselves, and the click callback taken from the constructor.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitModuleSummary
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

internal class UnitModuleAdapter(unitModules: List<Textbook>,
                                 private val groupedSummary: Map<Long, List<UnitModuleSummary>>,
                                 private val context: Context,
                                 private val onItemClicked: (Unit2, UnitModuleSummary) -> Unit) :
    BaseQuickAdapter<Textbook, BaseViewHolder>(R.layout.item_stats_unit_module, unitModules) {

  override fun convert(holder: BaseViewHolder, unitModule: Textbook) {
    holder.itemView.run {
      val unitModuleNameText = findViewById<TextView>(R.id.unit_module_name_text)
      unitModuleNameText.text = unitModule.name

      val summaryList = groupedSummary[unitModule.id]
      // A textbook with no group falls back to an empty list, giving "0 题", no matched units and
      // an empty grid.
      val currentList = summaryList ?: mutableListOf()
      val totalCountTextView = findViewById<TextView>(R.id.total_count_text)
      val gridView = findViewById<ExpandableGridView>(R.id.gridView)
      // For example, counts 2, 5 and 1 give "8 题".
      val questionCount = currentList.sumBy { it.count }
      totalCountTextView.text = "$questionCount 题"

      val unitIds = currentList.map { it.unitId }
      // The kept units stay in the order of unitModule.units, and a unit appears once even if
      // several entries share its unitId. With units [10,11,12] and entry unit ids [12,10,12], the
      // result is [10,12].
      val matchedUnits = unitModule.units.filter { unitIds.contains(it.id) }

      // The full entry list goes along with the matched units, so the grid adapter can pair them.
      gridView.adapter = UnitGridAdapter4(context, matchedUnits, currentList, onItemClicked)
      gridView.numColumns = 2
    }
  }
}
