/*
 * Shows one row per schoolbook with its full name and, inside it, a vertical nested list of the
 * unit modules (Textbook items) that have entries in that row's summary. Each row builds a
 * UnitModuleStatAdapter with the summary grouped by unitModuleId, and passes the click callback
 * and the selected unitIds down so the innermost grid can mark selected units.
 */
package com.ll100.leaf.ui.student_errorbag

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.SchoolbookUnits

class SchoolbookUnitModuleStatAdapter (stats: List<SchoolbookUnits>,
                                       private val userBaseActivity: AuthenticatedActivity,
                                       private val unitIds: List<Long>,
                                       private val onItemClicked: (Long) -> Unit)
    : BaseQuickAdapter<SchoolbookUnits, BaseViewHolder>(R.layout.item_error_bag_stats, stats) {

    override fun convert(holder: BaseViewHolder, statByUnitModule: SchoolbookUnits) {
        holder.itemView.run {
            findViewById<TextView>(R.id.schoolbook_name_text).text = statByUnitModule.schoolbook.fullname
            val summaryUnitModuleIds = statByUnitModule.summary.map { it.unitModuleId }.distinct()
            // Unit modules with no summary entry are skipped; order follows
            // statByUnitModule.unitModules.
            val unitModules = statByUnitModule.unitModules.filter { summaryUnitModuleIds.contains(it.id) }
            val summaryByUnitModuleId = statByUnitModule.summary.groupBy { it.unitModuleId }

            val recycleView = findViewById<RecyclerView>(R.id.stats_schoolbook_recycle)
            // Rebuilt on every bind so a recycled row shows only the current schoolbook's modules.
            recycleView.adapter = UnitModuleStatAdapter(unitModules, summaryByUnitModuleId, userBaseActivity, onItemClicked, unitIds)
            recycleView.layoutManager = LinearLayoutManager(userBaseActivity)
        }
    }
}
