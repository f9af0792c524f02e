/*
 * Binds each expiring notice to one list row. It fills in the bracketed publisher name, the title
 * and the formatted publish date, greys the title once the notice has expired, and passes row taps
 * to the intentToDetail callback supplied by the owner.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.ExpiringNotice
import com.ll100.leaf.utils.DateFormatUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class BroadcastNoticeAdapter(private val notices: List<ExpiringNotice>, private val context: Context, val intentToDetail: (n: ExpiringNotice) -> Unit):
    BaseQuickAdapter<ExpiringNotice, BaseViewHolder>(R.layout.broadcast_recycle_item, notices) {

    override fun convert(holder: BaseViewHolder, notice: ExpiringNotice) {
        val itemView = holder.itemView
        val publisherNameTexView = itemView.findViewById<TextView>(R.id.broadcast_item_category_text)
        val titleTextView = itemView.findViewById<TextView>(R.id.broadcast_item_title)
        val publishedAtTextView = itemView.findViewById<TextView>(R.id.broadcast_item_published_on)
        val dividerView: View = itemView.findViewById<View>(R.id.divider_view)

        publisherNameTexView.text = "[${notice.publisherName}]"
        titleTextView.text = notice.title
        // Both branches set a color so that a reused row never keeps the previous notice's color;
        // expired notices get the secondary text color.
        if (notice.isExpired()) {
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.text_secondary_color))
        } else {
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.text_body_color))
        }
        publishedAtTextView.text = DateFormatUtils.formatDate(notice.publishedAt, DateFormatUtils.datePattern)
        itemView.setOnClickListener {
            intentToDetail(notice)
        }
        // Only the final row loses its divider. The check compares with == against the adapter's
        // current data, so the equals of ExpiringNotice decides the match, and the else branch
        // restores the divider on reused rows.
        if (notice == data.last()) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }
    }
}
