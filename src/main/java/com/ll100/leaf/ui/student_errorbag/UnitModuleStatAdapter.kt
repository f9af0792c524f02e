/*
 * Binds one row per Textbook (a unit module): its name, the summed count of its UnitModuleSummary
 * entries with "题", and a two-column grid of its units through UnitGridAdapter3. Entries come from
 * the map keyed by textbook id that SchoolbookUnitModuleStatAdapter builds.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitModuleSummary
import com.ll100.leaf.ui.common.widget.ExpandableGridView

class UnitModuleStatAdapter(unitModules: List<Textbook>,
                            private val groupedSummary: Map<Long, List<UnitModuleSummary>>
                            , private val context: Context,
                            private val onItemClicked: (Long) -> Unit,
                            private val selectedUnitIds: List<Long>) : BaseQuickAdapter<Textbook, BaseViewHolder>(
   R.layout.item_stats_unit_module, unitModules) {

    override fun convert(holder: BaseViewHolder, unitModule: Textbook) {
        holder.itemView.run {
            findViewById<TextView>(R.id.unit_module_name_text).text = unitModule.name
            // A textbook missing from the map gets an empty list, giving "0 题" and, after the
            // filter below, no grid cells.
            val summary = groupedSummary[unitModule.id]?: ArrayList()
            findViewById<TextView>(R.id.total_count_text).text = "${summary.map { it.count }.sum()} 题"

            // Only units that have entries in the summary are shown
            val summaryUnitIds = summary.map { it.unitId }
            // This filter ensures that every unit passed on has an entry, which UnitGridAdapter3's
            // forced lookup depends on; the order follows unitModule.units.
            val units = unitModule.units.filter { summaryUnitIds.contains(it.id) }
            val gridView = findViewById<ExpandableGridView>(R.id.gridView)
            // The whole summary list goes to the grid, which looks up each shown unit's count in
            // it by unitId.
            val unitGridAdapter = UnitGridAdapter3(this@UnitModuleStatAdapter.context, units, summary, onItemClicked, selectedUnitIds)
            gridView.adapter = unitGridAdapter
            gridView.numColumns = 2
        }
    }
}
