/*
 * Renders one row per Unit2, showing the unit name above a nested list of that unit's coursewares
 * grouped by unitTextCode. Coursewares are looked up in coursewareMapping by unit id. Each nested
 * list gets its own CoursewareGroupAdapter, which receives the shared homeworks, activity,
 * editable flag and click callback, plus a reference to this adapter.
 */
package com.ll100.leaf.ui.teacher_workout

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Unit2

class CoursewareUnitAdapter(private val units: List<Unit2>, private val schoolbook: Schoolbook, private val textbook: CoursewareCategory,
                            private val coursewareMapping: Map<Long, List<Courseware>>, private val homeworks: List<CoursewareDetail>,
                            choseCoursewares: ArrayList<CoursewareRef>,
                            private val userBaseActivity: TextbookChooseActivity,
                            private val editable: Boolean,
                            private val onClickChildItem: (ArrayList<CoursewareRef>) -> Unit):
        BaseQuickAdapter<Unit2, BaseViewHolder>(
            R.layout.teacher_publish_select_textbook_courseware_container,
            units) {

    override fun convert(holder: BaseViewHolder, unit: Unit2) {
        val titleTextView = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_container_title)
        titleTextView.text = unit.name

        val recycler = holder.itemView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_container_list)

        // This runs on every bind, so a recycled holder gets a new layout manager and a new
        // adapter each time it shows a unit.
        recycler.layoutManager = LinearLayoutManager(holder.itemView.context)

        // A unit with no entry in the mapping gets an empty list instead of failing.
        val coursewares = coursewareMapping[unit.id] ?: ArrayList()
        // groupBy keeps the order in which keys first appear. For example, codes A, B, A give (A,
        // [1st, 3rd]) and then (B, [2nd]).
        val groupbyCoursewares = coursewares.groupBy { it.unitTextCode }.toList()
        recycler.adapter = CoursewareGroupAdapter(schoolbook, textbook, groupbyCoursewares, homeworks, userBaseActivity, onClickChildItem, editable, this)
    }
}
