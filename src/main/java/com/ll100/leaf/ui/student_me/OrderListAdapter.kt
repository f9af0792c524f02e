/*
 * Renders BundleOrder rows with the bundle name, creation date, quantity, an optional remark and a
 * status label. The price layout is always hidden. Binding reads the adapter's data list both for
 * each item and for the last-row divider check.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.BundleOrder
import com.ll100.leaf.utils.DateFormatUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import android.widget.TextView

class OrderListAdapter(
    private val orders: List<BundleOrder>,
    private val context: Context
) : BaseQuickAdapter<BundleOrder, BaseViewHolder>(R.layout.member_subscriptions_item, orders){
    override fun convert(holder: BaseViewHolder, order: BundleOrder) {

        holder.itemView.apply {

            val commodityNameText = holder.getView<TextView>(R.id.member_subscription_commodity_name)
            val createdDataStringOutView = holder.getView<TextView>(R.id.member_subscription_created_at)
            val orderRemarkText = holder.getView<TextView>(R.id.member_subscription_remark)
            val orderStateText = holder.getView<TextView>(R.id.member_subscription_status)
            val orderQuantityText = holder.getView<TextView>(R.id.member_subscription_commodity_quantity)
            val orderPriceLayout = holder.getView<View>(R.id.price_layout)

            // createdAt is forced non-null with !!, so an order without a creation time throws
            // here while its row is bound.
            createdDataStringOutView.text = DateFormatUtils.formatDate(order.createdAt!!, DateFormatUtils.datePattern)
            commodityNameText.text = order.bundleName
            orderPriceLayout.visibility = View.GONE
            // A quantity of 3 is shown as "x 3".
            orderQuantityText.text = "x " + order.quantity
            // The remark is made visible when present and hidden again when a recycled
            // row binds an order without one.
            if (order.remark != null){
                orderRemarkText.visibility = View.VISIBLE
                orderRemarkText.text = order.remark
            } else {
                orderRemarkText.visibility = View.GONE
            }

            // Only the states "paid" and "finished" set the status text. Each gets its own fixed
            // label and is colored with text_gray_date.
            if (order.state == "paid") {
                orderStateText.text = "已付款"
                orderStateText.setTextColor(ContextCompat.getColor(this@OrderListAdapter.context, R.color.text_gray_date))
            } else if (order.state == "finished"){
                orderStateText.text = "已完成"
                orderStateText.setTextColor(ContextCompat.getColor(this@OrderListAdapter.context, R.color.text_gray_date))
            }

            // The check maps every order in data to its no and takes the last one. Any order
            // sharing that number hides its divider. Otherwise the divider is made visible again,
            // since the row may be recycled.
            if (order.no == data.map { it.no }.last()) {
                holder.getView<View>(R.id.divider_view).visibility = View.GONE
            } else {
                holder.getView<View>(R.id.divider_view).visibility = View.VISIBLE
            }

        }

    }
}
