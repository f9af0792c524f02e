/*
 * Lists grades as rows with a name, a divider and a check icon, and marks the grade passed in as
 * the current choice. A row is checked when its grade equals selectedGrade. The first row is
 * handled separately so that it carries the check when nothing is selected.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Grade
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * selectedGrade is fixed at construction; showing a different choice needs a new adapter or a
 * rebind with new data.
 */
class GradeSelectAdapter (grades: ArrayList<Grade>, private val selectedGrade: Grade?) :
        BaseQuickAdapter<Grade, BaseViewHolder>(R.layout.cart_select_grade_item, grades) {

    override fun convert(holder: BaseViewHolder, grade: Grade) {
        val itemView = holder.itemView
        val provinceTextView = itemView.findViewById<TextView>(R.id.select_city_item_tv)
        provinceTextView.text = grade.name
        val dividerView = itemView.findViewById<View>(R.id.divider_view)
        // Matching uses equals against the last element, so the final row draws no divider below
        // it.
        if (grade == data.last()) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }

        val checkIcon = itemView.findViewById<ImageView>(R.id.check_icon)
        if (grade == selectedGrade) {
            checkIcon.visibility = View.VISIBLE
        } else {
            checkIcon.visibility = View.GONE
        }

        // The first row is checked when no grade is selected
        when(holder.adapterPosition) {
            0 -> {
                if (selectedGrade == null) {
                    checkIcon.visibility = View.VISIBLE
                } else {
                    checkIcon.visibility = View.GONE
                }
            }
        }
    }
}
