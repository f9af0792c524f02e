/*
 * Shows each Province in a list, writing its name into the single text view of the shared
 * select_city_item row layout.
 */
package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Province
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CityAdapter(cities: java.util.ArrayList<Province>) : BaseQuickAdapter<Province, BaseViewHolder>(R.layout.select_city_item, cities) {
    override fun convert(holder: BaseViewHolder, city: Province) {
        // The row view is looked up on every bind rather than cached in the holder, so rows can be
        // reused for any Province.
        val provinceTextView = holder.itemView.findViewById<TextView>(R.id.select_city_item_tv)
        provinceTextView.text = city.name
    }
}
