/*
 * Shows one row per group, labelled with the pair's first value, each holding a nested vertical
 * list of that group's schoolbooks; tapping a nested item reports that schoolbook to
 * onSchoolbookSelected.
 */
package com.ll100.leaf.ui.teacher_workout

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.courseware.SchoolbookAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SchoolbookGroupAdapter(
    students: List<Pair<String, List<Schoolbook>>>,
    private val selectedSchoolbook: Schoolbook?,
    val onSchoolbookSelected: (Schoolbook) -> Unit
) : BaseQuickAdapter<Pair<String, List<Schoolbook>>, BaseViewHolder>(
    R.layout.item_other_schoolbook, students
) {

    override fun convert(holder: BaseViewHolder, item: Pair<String, List<Schoolbook>>) {
        val view = holder.itemView
        view.findViewById<TextView>(R.id.edition_name_text).text = item.first
        // A new nested adapter is built on every bind over a copy of the group's list, and the
        // current selection is passed through to it.
        val adapter = SchoolbookAdapter(item.second.toMutableList(), selectedSchoolbook)
        view.findViewById<RecyclerView>(R.id.other_schoolbook_recycle).apply {
            this.adapter = adapter
            layoutManager = LinearLayoutManager(view.context)
        }
        // The click position indexes item.second directly because the nested list is a copy in the
        // same order.
        adapter.setOnItemClickListener { _, _, i ->
            onSchoolbookSelected(item.second[i])
        }
    }

}
