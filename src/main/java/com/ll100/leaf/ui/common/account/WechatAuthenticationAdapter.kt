/*
 * Binds each WeChat authentication resource to a list row, showing its name, or 未知 when the name
 * is null, and its creation date formatted with DateFormatUtils.datePattern.
 */
package com.ll100.leaf.ui.common.account

import android.view.View
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Resource
import com.ll100.leaf.utils.DateFormatUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class WechatAuthenticationAdapter(wechatAuthentications: MutableList<Resource>) :
    BaseQuickAdapter<Resource, BaseViewHolder>(R.layout.item_wechat_recycle, wechatAuthentications) {

    override fun convert(holder: BaseViewHolder, wechatAuthentication: Resource) {
        val view = holder.itemView
        view.findViewById<TextView>(R.id.wechat_name).text = wechatAuthentication.name ?: "未知"

        view.findViewById<TextView>(R.id.wechat_creat_at).text = DateFormatUtils.formatDate(wechatAuthentication.createdAt, DateFormatUtils.datePattern)

        val dividerView = view.findViewById<View>(R.id.divider_view)

        // Compared by identity with the adapter's last item, so in a three-item list only the
        // third row hides its divider.
        if (wechatAuthentication === data.last()) {
            dividerView.visibility = View.GONE
        }
    }
}
