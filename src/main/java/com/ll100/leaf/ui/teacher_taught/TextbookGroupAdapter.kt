/*
 * Shows textbooks in titled groups, one row per key of the map in its iteration order. Each row
 * holds a horizontal list driven by a RecommendTextbookAdapter. A tap on any textbook in any row
 * is passed straight to onClickTextbook.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.CoursewareCategory

class TextbookGroupAdapter(
    private val groupedTextbookMapping: Map<String, List<CoursewareCategory>>,
    private val userBaseActivity: AuthenticatedActivity,
    val onClickTextbook: (CoursewareCategory) -> Unit
) : RecyclerView.Adapter<TextbookGroupAdapter.GroupViewHolder>() {

    /**
     * Key snapshot taken at construction. Positions index into it, so the map must not gain or
     * lose keys while the adapter is in use.
     */
    private val groupNames = groupedTextbookMapping.keys.toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.teacher_study_group_recycle_item, parent, false)
        return GroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val groupName = groupNames[position]
        val groupData = groupedTextbookMapping[groupName] ?: mutableListOf()

        holder.titleTextView.text = groupName
        holder.recycleView.apply {
            // Each bind installs a fresh layout manager and adapter, so a recycled row never shows
            // the previous group's textbooks.
            layoutManager = LinearLayoutManager(userBaseActivity, RecyclerView.HORIZONTAL, false)
            val textbookAdapter = RecommendTextbookAdapter(userBaseActivity, groupData) { textbook ->
                onClickTextbook(textbook)
            }
            adapter = textbookAdapter
            textbookAdapter.notifyDataSetChanged()
        }
        // Keys are unique, so this name check matches only the final row. The else branch restores
        // the divider on holders recycled from that row.
        if (groupName == groupNames.last()) {
            holder.dividerView.visibility = View.GONE
        } else {
            holder.dividerView.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return groupedTextbookMapping.size
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.teacher_study_group_title)
        val recycleView: RecyclerView = itemView.findViewById(R.id.teacher_study_unit_recycle)
        val dividerView: View = itemView.findViewById(R.id.divider_view)
    }
}
