/*
 * Renders one row per SchoolbookUnits, showing the schoolbook's full name above a nested vertical
 * list with one UnitModuleAdapter row for each unit module that has at least one
 * UnitModuleSummary. The entries are grouped by unitModuleId so that each nested row finds its own
 * stats, and the two-argument click callback is handed down unchanged.
 */
package com.ll100.leaf.ui.student_errorbag

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.SchoolbookUnits
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitModuleSummary
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

internal class StatByUnitModuleAdapter(stats: MutableList<SchoolbookUnits>,
                                       private val userBaseActivity: AuthenticatedActivity,
                                       private val onItemClicked: (Unit2, UnitModuleSummary) -> Unit) :
    BaseQuickAdapter<SchoolbookUnits, BaseViewHolder>(R.layout.item_error_bag_stats, stats) {

  override fun convert(holder: BaseViewHolder, statByUnitModule: SchoolbookUnits) {
    holder.itemView.run {
      val schoolbookNameTextView = findViewById<TextView>(R.id.schoolbook_name_text)
      schoolbookNameTextView.text = statByUnitModule.schoolbook.fullname

      // Step 1: collect the distinct unit module ids that appear in the summary
      val unitModuleIds = statByUnitModule.summary.map { it.unitModuleId }.distinct()

      // Step 2: keep only the unit modules that have summary entries
      val matchedUnitModules = statByUnitModule.unitModules.filter { unitModuleIds.contains(it.id) }

      // The filter above is built from these same ids, so each matched module always has a group
      // here. For example, entries with module ids 2,2,9 give {2:[two entries], 9:[one entry]}.
      val groupedSummary: Map<Long, List<UnitModuleSummary>> = statByUnitModule.summary.groupBy { it.unitModuleId }

      findViewById<RecyclerView>(R.id.stats_schoolbook_recycle).run {
        // Modules keep the order of statByUnitModule.unitModules, not summary order, and a
        // recycled row gets a fresh adapter on every bind.
        adapter = UnitModuleAdapter(matchedUnitModules, groupedSummary, userBaseActivity, onItemClicked)
        layoutManager = LinearLayoutManager(userBaseActivity)
      }
    }
  }
}
