/*
 * Binds a tree of selectable items to two row layouts, one for primary items and one for secondary
 * items. Each row draws its title through the item's render, then binds a check box that allows
 * only one selection. Expandable items also get an up or down arrow that expands or collapses
 * them, and a left indent based on their level. Selection is stored on the items themselves in
 * entities; selecting one clears all the others and then redraws the whole list.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.bang_math.R
import com.ll100.leaf.ui.teacher_cart.KnowledgeItem
import com.ll100.leaf.ui.teacher_cart.SelectableItem
import com.ll100.leaf.utils.ScreenUtils
import java.util.LinkedList

/**
 * 检索知识点的适配器
 */
class FilterCoursewareAdapter(val entities: LinkedList<SelectableItem>) : BaseMultiItemQuickAdapter<SelectableItem, BaseViewHolder>(entities) {

    init {
        // Items are matched to layouts by the value their getItemType returns.
        addItemType(KnowledgeItem.getKnowledgePrimary(), R.layout.fragment_teacher_filter_primary_courseware_item)
        addItemType(KnowledgeItem.getKnowledgeSecondary(), R.layout.fragment_teacher_filter_secondary_courseware_item)
    }

    /**
     * 绑定展开收起指示框
     *
     * @param b 绑定对象
     * @param view 展开（收起）指示视图
     * @param c 交互对象
     */
    private fun bindExpandIndicator(b: AbstractExpandableItem<*>, view: ImageView, c: BaseViewHolder) {
        // 处理展开的渲染
        if (b.hasSubItem())
            // The arrow is hidden for items that have no children, so it cannot be clicked for
            // them.
            view.visibility = View.VISIBLE
        else
            view.visibility = View.GONE

        if (b.isExpanded)
            view.setImageResource(R.drawable.arrow_up)
        else
            view.setImageResource(R.drawable.arrow_down)

        // The position is read when the arrow is clicked, not when the row is bound, because
        // expanding or collapsing inserts or removes rows and moves later positions.
        view.setOnClickListener {
            if (b.isExpanded)
                collapse(c.adapterPosition)
            else
                expand(c.adapterPosition)
        }
    }

    private fun bindCheckBox(b: SelectableItem, view: ImageView) {
        if (b.isSelected) view.setImageResource(R.drawable.select_check) else view.setImageResource(R.drawable.select_uncheck)

        // Clicking a checked item unchecks it. Clicking an unchecked item first clears every item
        // in entities, so at most one of them stays selected.
        view.setOnClickListener {
            if (b.isSelected)
                b.isSelected = false
            else {
                clearSelection()
                b.isSelected = true
            }
            // The whole list is refreshed because the item that was checked before may be on
            // another row that also needs redrawing.
            notifyDataSetChanged()
        }
    }

    /**
     * Only clears the flags and does not notify the adapter, so callers must refresh the list
     * themselves, as bindCheckBox does.
     */
    fun clearSelection() {
        entities.forEach {
            it.isSelected = false
        }
    }

    override fun convert(holder: BaseViewHolder, item: SelectableItem) {
        val check = holder.itemView.findViewById(R.id.check) as ImageView
        val title = holder.itemView.findViewById(R.id.title) as TextView
        val indicator = holder.itemView.findViewById(R.id.indicator) as ImageView
        item.render(title, check)
        bindCheckBox(item, check)

        if (item is AbstractExpandableItem<*>) {
            bindExpandIndicator(item, indicator, holder)
            // The indent grows by 12dp per level; for example, level 2 gives 24dp, which is
            // converted to pixels for the current screen.
            val padding = ScreenUtils.dpToPx(mContext, 12f * item.getLevel())
            val container = holder.itemView.findViewById(R.id.container) as RelativeLayout
            container.setPadding(padding, 0, 0, 0)
        }
    }
}
