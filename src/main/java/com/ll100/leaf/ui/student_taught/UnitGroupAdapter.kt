/*
 * Shows one row per unit that has an entry in coursewareListHashMap, each with the unit name and a
 * nested vertical list of that unit's coursewares. Rows are indexed through visibleUnits, so
 * getItemCount and onBindViewHolder must both read that filtered list. Each bind builds a fresh
 * CoursewareAdapter with the shared statMapping. A tap on a nested item reports the courseware
 * together with its owning unit through onClickChildItem.
 */
package com.ll100.leaf.ui.student_taught

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Unit2

class UnitGroupAdapter(
        private val units: List<Unit2>,
        private val coursewareListHashMap: Map<Long, ArrayList<Courseware>>,
        val onClickChildItem: (courseware: Courseware, unit: Unit2) -> Unit,
        private val statMapping: Map<Long, CoursewareProgress>,
        private val userBaseActivity: AuthenticatedActivity
) : RecyclerView.Adapter<UnitGroupAdapter.UnitGroupViewHolder>() {
    // units without any coursewares are not shown
    private val visibleUnits = units.filter { coursewareListHashMap[it.id] != null }

    override fun onBindViewHolder(holder: UnitGroupViewHolder, position: Int) {
        // position counts only filtered units, so it must not be used to index units directly.
        val unit: Unit2 = visibleUnits[position]
        holder.titleView.text = unit.name
        val listView: RecyclerView = holder.listView
        // A new layout manager and adapter are set on every bind, so a recycled row never keeps
        // the previous unit's coursewares.
        listView.layoutManager = LinearLayoutManager(userBaseActivity)
        // Visible units always have an entry, so the empty fallback is not reached; a unit mapped
        // to an empty list still gets a row with no children.
        val coursewareListByUnit: ArrayList<Courseware> = coursewareListHashMap[unit.id] ?: arrayListOf()

        val adapter = CoursewareAdapter(coursewareListByUnit, statMapping)
        listView.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val courseware = adapter.getItem(position)!!
            onClickChildItem(courseware, unit)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitGroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.courseware_unit_group, parent, false)
        val viewHolder = UnitGroupViewHolder(view)
        return viewHolder
    }

    override fun getItemCount(): Int {
        return visibleUnits.size
    }

    inner class UnitGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }

    companion object {
        fun create(
                units: List<Unit2>,
                onClickChildItem: (courseware: Courseware, unit: Unit2) -> Unit,
                statMapping: Map<Long, CoursewareProgress>,
                groupedCoursewares: HashMap<Long, ArrayList<Courseware>>,
                userBaseActivity: AuthenticatedActivity
        ): UnitGroupAdapter {
            return UnitGroupAdapter(units, groupedCoursewares, onClickChildItem, statMapping, userBaseActivity)
        }
    }
}
