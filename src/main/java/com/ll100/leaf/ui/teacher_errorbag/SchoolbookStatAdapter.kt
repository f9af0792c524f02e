package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.SchoolbookStatistic

/**
 * One row per schoolbook that has wrong-question records, with its record count; the schoolbook
 * currently filtered on is marked with the select icon.
 */
class SchoolbookStatAdapter(records: MutableList<SchoolbookStatistic>, private val selectedSchoolbook: Schoolbook) :
        BaseQuickAdapter<SchoolbookStatistic, BaseViewHolder>(R.layout.item_schoolbook_recycle, records) {

    override fun convert(holder: BaseViewHolder, record: SchoolbookStatistic) {
        val nameTextView: TextView = holder.itemView.findViewById(R.id.schoolbook_name_text)
        nameTextView.text = "${record.schoolbook.fullname} (${record.count})"
        val selectedIcon: ImageView = holder.itemView.findViewById(R.id.schoolbook_select_icon)
        if (record.schoolbook.id == selectedSchoolbook.id) {
            selectedIcon.visibility = View.VISIBLE
        } else {
            selectedIcon.visibility = View.GONE
        }

        // The last row has no divider below it.
        val dividerView: View = holder.itemView.findViewById(R.id.divider_view)
        if (holder.adapterPosition == data.size - 1) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }
    }
}
