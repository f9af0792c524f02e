/*
 * Lists grades for picking one, marking the row whose code equals selectedGradeCode with a check
 * icon and hiding the divider under the last row.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.Grade

class SelectGradeAdapter(
    grades: ArrayList<Grade>,
    private val selectedGradeCode: String
): BaseQuickAdapter<Grade, BaseViewHolder>(R.layout.select_grade_item, grades) {
    override fun convert(holder: BaseViewHolder, grade: Grade) {
        val view = holder.itemView
        val provinceTextView = view.findViewById<TextView>(R.id.select_city_item_tv)
        provinceTextView.text = grade.name
        val dividerView = view.findViewById<View>(R.id.divider_view)
        // The last row is found by code, not by position, so any grade that shares the final
        // item's code also loses its divider; with codes [g1, g2, g3] only g3 hides it.
        val list = data.map { it.code }
        if (list.last() == grade.code) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }
        val checkIcon = view.findViewById<View>(R.id.check_icon)
        if (grade.code == selectedGradeCode) {
            checkIcon.visibility = View.VISIBLE
        } else {
            checkIcon.visibility = View.GONE
        }
    }
}
