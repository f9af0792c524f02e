package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Subject
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * Despite its name, this binds Subject items and shows each one's name in a select_city_item row.
 */
class ProvinceAdapter(provinces: java.util.ArrayList<Subject>) : BaseQuickAdapter<Subject, BaseViewHolder>(R.layout.select_city_item, provinces) {
    override fun convert(holder: BaseViewHolder, province: Subject) {
        val provinceTextView = holder.itemView.findViewById<TextView>(R.id.select_city_item_tv)
        provinceTextView.text = province.name
    }
}
