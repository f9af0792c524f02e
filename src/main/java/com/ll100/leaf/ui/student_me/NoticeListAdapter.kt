/*
 * Lists NoticeReceipt rows showing the head's category in brackets, its title and its publish
 * date. Unread receipts get the body text color and read ones get the secondary color. Taps are
 * handed to the intentToDetail callback supplied by the caller, so any navigation happens outside
 * this adapter.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.NoticeReceipt
import com.ll100.leaf.utils.DateFormatUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import android.widget.TextView

class NoticeListAdapter(
    notices: List<NoticeReceipt>,
    private val context: Context,
    val intentToDetail: (NoticeReceipt) -> Unit
): BaseQuickAdapter<NoticeReceipt, BaseViewHolder>(R.layout.broadcast_recycle_item, notices) {

    override fun convert(holder: BaseViewHolder, notice: NoticeReceipt) {
        holder.itemView.apply {

            val typeText = holder.getView<TextView>(R.id.broadcast_item_category_text)
            val titleText = holder.getView<TextView>(R.id.broadcast_item_title)
            val dateText = holder.getView<TextView>(R.id.broadcast_item_published_on)
            val divider = holder.getView<View>(R.id.divider_view)

            // A categoryText of "News", for example, is shown as "[News]".
            typeText.text = "[" + notice.noticeHead.categoryText + "]"
            titleText.text = notice.noticeHead.title
            dateText.text = DateFormatUtils.formatDate(notice.noticeHead.publishedAt, DateFormatUtils.datePattern)

            // Both branches set a color, so a recycled row never keeps the read styling of the
            // notice it showed before.
            if (!notice.readed) {
                titleText.setTextColor(ContextCompat.getColor(this@NoticeListAdapter.context, R.color.text_body_color))
            } else {
                titleText.setTextColor(ContextCompat.getColor(this@NoticeListAdapter.context, R.color.text_secondary_color))
            }

            setOnClickListener { intentToDetail(notice) }

            // Only noticeHead is compared, so any receipt whose head equals the last receipt's
            // head also drops its divider.
            if (notice.noticeHead == data.last().noticeHead) {
                divider.visibility = View.GONE
            } else {
                divider.visibility = View.VISIBLE
            }

        }
    }
}
