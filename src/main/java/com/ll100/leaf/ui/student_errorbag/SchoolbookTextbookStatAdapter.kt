/*
 * Shows one row per schoolbook with its full name, and inside each row a vertical nested list of
 * only the textbooks that have entries in that row's summary. Each row gets its own
 * TextbookModuleAdapter, fed with the summary grouped by textbook id so the inner rows can look up
 * their entries; the click callback and coursewareIds pass through unchanged.
 */
package com.ll100.leaf.ui.student_errorbag

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.TextbookSummary

class SchoolbookTextbookStatAdapter (stats: List<TextbookSummary>,
                                     private val userBaseActivity: AuthenticatedActivity,
                                     private val coursewareIds: List<Long>,
                                     private val onItemClicked: (Long) -> Unit)
    : BaseQuickAdapter<TextbookSummary, BaseViewHolder>(R.layout.item_error_bag_stats, stats) {

    override fun convert(holder: BaseViewHolder, statByTextbook: TextbookSummary) {
        holder.itemView.run {
            findViewById<TextView>(R.id.schoolbook_name_text).text = statByTextbook.schoolbook.fullname
            val summaryTextbookIds = statByTextbook.summary.map {it.textbookId}.distinct()
            // Textbooks with no summary entry are dropped, so they get no inner row; the remaining
            // order follows statByTextbook.textbooks, not the summary.
            val textbooks = statByTextbook.textbooks.filter { summaryTextbookIds.contains(it.id) }
            val summaryByTextbookId = statByTextbook.summary.groupBy { it.textbookId }

            val recycleView = findViewById<RecyclerView>(R.id.stats_schoolbook_recycle)
            // A fresh adapter and layout manager are set on every bind, so a recycled row never
            // keeps the previous schoolbook's textbooks.
            recycleView.adapter = TextbookModuleAdapter(textbooks, summaryByTextbookId, userBaseActivity, onItemClicked, coursewareIds)
            recycleView.layoutManager = LinearLayoutManager(userBaseActivity)
        }
    }
}
