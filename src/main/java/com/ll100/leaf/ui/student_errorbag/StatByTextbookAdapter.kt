/*
 * Renders one row per TextbookSummary, showing the schoolbook's full name above a nested vertical
 * list with one TextbookAdapter row for each textbook that has at least one CoursewareStat. The
 * summary entries are grouped by textbookId so that each nested row can look up its own stats, and
 * the click callback is passed down unchanged.
 */
package com.ll100.leaf.ui.student_errorbag

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.CoursewareStat
import com.ll100.leaf.model.TextbookSummary
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

internal class StatByTextbookAdapter(stats: MutableList<TextbookSummary>,
                                   private val userBaseActivity: AuthenticatedActivity,
                                   private val onItemClicked: (CoursewareStat) -> Unit) :
    BaseQuickAdapter<TextbookSummary, BaseViewHolder>(R.layout.item_error_bag_stats, stats) {

  override fun convert(holder: BaseViewHolder, statByTextbook: TextbookSummary) {
    holder.itemView.run {
      val schoolbookNameTextView = findViewById<TextView>(R.id.schoolbook_name_text)
      schoolbookNameTextView.text = statByTextbook.schoolbook.fullname

      // Step 1: collect the distinct textbook ids that appear in the summary
      val unitIds = statByTextbook.summary.map { it.textbookId }.distinct()

      // Step 2: keep only the textbooks that have summary entries
      val matchedTextbooks = statByTextbook.textbooks.filter { unitIds.contains(it.id) }

      // Every id in matchedTextbooks is a key in this map, and groupBy keeps summary order within
      // a group: ids 5,7,5 give {5:[first,third], 7:[second]}.
      val groupedSummary: Map<Long, List<CoursewareStat>> = statByTextbook.summary.groupBy { it.textbookId }

      findViewById<RecyclerView>(R.id.stats_schoolbook_recycle).run {
        // Each bind builds a new nested adapter and layout manager, so a recycled row shows only
        // this summary's textbooks, in the order of statByTextbook.textbooks.
        adapter = TextbookAdapter(matchedTextbooks, groupedSummary, userBaseActivity, onItemClicked)
        layoutManager = LinearLayoutManager(userBaseActivity)
      }
    }
  }
}
