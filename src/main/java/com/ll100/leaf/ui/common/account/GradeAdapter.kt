/*
 * Shows each Grade in a list, reusing the select_city_item row layout that the city and province
 * adapters also use, and writes the grade's name into it.
 */
package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Grade
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class GradeAdapter(grades: java.util.ArrayList<Grade>) : BaseQuickAdapter<Grade, BaseViewHolder>(R.layout.select_city_item, grades) {
    override fun convert(holder: BaseViewHolder, grade: Grade) {
        // The variable name is carried over from the province adapter, but it holds the grade
        // row's text view.
        val provinceTextView = holder.itemView.findViewById<TextView>(R.id.select_city_item_tv)
        provinceTextView.text = grade.name
    }
}
