/*
 * Renders a sectioned list of question categories, with header rows showing section titles and
 * item rows showing a category name, a check mark and a divider. Clicking an item row passes that
 * row's category, which may be null, to onClick; the adapter does not update its own selection.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.QuestionCategory
import java.util.LinkedList

class FilterCategoryAdapter(
        entities: LinkedList<ErrorCategoryItem>,
        val selectedCategory: QuestionCategory?,
        val onClick: (QuestionCategory?) -> Unit
) : BaseSectionQuickAdapter<ErrorCategoryItem, BaseViewHolder>(R.layout.fragment_teacher_filter_category_item, R.layout.fragment_teacher_filter_category_header, entities) {

    override fun convert(helper: BaseViewHolder, item: ErrorCategoryItem?) {
        val title = helper.itemView.findViewById(R.id.title) as TextView
        // An item without a category shows "全部题型", so a null category acts as the choice that
        // matches every type.
        title.text = item?.t?.name ?: "全部题型"
        val check = helper.itemView.findViewById(R.id.check) as ImageView
        // Ids are compared through safe calls, so when selectedCategory is null, the row whose
        // category is null is the one that gets checked (null == null).
        if (selectedCategory?.id == item?.t?.id)
            check.visibility = View.VISIBLE
        else
            check.visibility = View.GONE

        helper.itemView.setOnClickListener { onClick(item?.t) }

        val dividerView = helper.itemView.findViewById(R.id.divider_view) as View
        // 如果下一个item为header则不显示
        val nextItem = this.data.getOrNull(this.data.indexOf(item) + 1)
        // The divider is hidden when the next entry's header value differs from this item's, and
        // shown when they are equal.
        if (nextItem?.header != item?.header)
            dividerView.visibility = View.GONE
        else
            dividerView.visibility = View.VISIBLE
    }

    override fun convertHead(helper: BaseViewHolder, item: ErrorCategoryItem) {
        val title = helper.itemView.findViewById(R.id.title) as TextView
        title.text = item.header
    }

}
