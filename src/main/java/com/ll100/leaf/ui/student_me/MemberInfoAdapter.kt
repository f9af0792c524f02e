/*
 * Shows one row per Subscription with its name and its expiredOn date, formatted by
 * DateFormatUtils. The rows have no click handling.
 */
package com.ll100.leaf.ui.student_me

import com.ll100.bang_math.R
import com.ll100.leaf.model.Subscription
import com.ll100.leaf.utils.DateFormatUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import android.widget.TextView

class MemberInfoAdapter(
   subscriptions: List<Subscription>
) : BaseQuickAdapter<Subscription, BaseViewHolder>(R.layout.item_member_info, subscriptions) {

    override fun convert(holder: BaseViewHolder, item: Subscription) {
        holder.itemView.apply {
            val titleTextView = holder.getView<TextView>(R.id.subject_text)
            val dateTextView = holder.getView<TextView>(R.id.member_date_text)

            titleTextView.text = item.name
            // The expiry date uses chineseDatePattern, unlike the datePattern used by the notice
            // and order lists.
            dateTextView.text = DateFormatUtils.formatDate(item.expiredOn, DateFormatUtils.chineseDatePattern)
        }
    }

}
