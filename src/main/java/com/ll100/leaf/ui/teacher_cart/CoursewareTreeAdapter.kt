/*
 * Binds a tree of knowledge points as an expandable list with two row layouts: primary for level 1
 * and secondary for every other level. Selection and expand handling match the filter adapter: one
 * selected item at most, chosen by a tap on its check, with a full redraw afterwards. Nested rows
 * are also shifted right according to their level.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.utils.ScreenUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import java.util.LinkedList

class CoursewareTreeAdapter(private val entities: LinkedList<SelectableItem>) : BaseMultiItemQuickAdapter<SelectableItem, BaseViewHolder>(entities) {
    init {
        // Only KnowledgeItem types are registered, so this adapter expects entities to hold only
        // KnowledgeItem rows.
        addItemType(KnowledgeItem.getKnowledgePrimary(), R.layout.fragment_teacher_filter_primary_courseware_item)
        addItemType(KnowledgeItem.getKnowledgeSecondary(), R.layout.fragment_teacher_filter_secondary_courseware_item)
    }

    /**
     * Clears flags without redrawing; the caller must notify.
     */
    fun clearSelection() {
        for (item in entities) {
            item.isSelected = false
        }
    }

    override fun convert(holder: BaseViewHolder, item: SelectableItem) {
        val check = holder.itemView.findViewById<ImageView>(R.id.check)
        val title = holder.itemView.findViewById<TextView>(R.id.title)
        val indicator = holder.itemView.findViewById<ImageView>(R.id.indicator)

        item.render(title, check)
        bindSelectCheck(item, check)

        // All registered items are expandable, so every row reaches this branch and gets its
        // padding reset. That matters because recycled views keep the padding from an earlier
        // bind.
        if (item is AbstractExpandableItem<*>) {
            bindExpandIndicator(item, indicator, holder)
            // Indent nested levels
            val padding= ScreenUtils.dpToPx(mContext, 12f * item.level)
            holder.itemView.findViewById<RelativeLayout>(R.id.container).setPadding(padding, 0, 0, 0)
        }
    }

    private fun bindSelectCheck(item: SelectableItem, checkView: ImageView) {
        if (item.isSelected) {
            checkView.setImageResource(R.drawable.select_check)
        } else {
            checkView.setImageResource(R.drawable.select_uncheck)
        }
        // Single-select toggle: an unselected tap clears every item before selecting this one; a
        // selected tap only deselects.
        checkView.setOnClickListener {
            if (item.isSelected) {
                item.isSelected = false
            } else {
                clearSelection()
                item.isSelected = true
            }
            notifyDataSetChanged()
        }
    }

    private fun bindExpandIndicator(item: AbstractExpandableItem<*>, indicatorView: ImageView, helper: BaseViewHolder) {
        if (item.hasSubItem()) {
            indicatorView.visibility = View.VISIBLE
        } else {
            indicatorView.visibility = View.GONE
        }
        if (item.isExpanded) {
            indicatorView.setImageResource(R.drawable.arrow_up)
        } else {
            indicatorView.setImageResource(R.drawable.arrow_down)
        }
        // The position is taken at click time, since expansions above this row move it.
        indicatorView.setOnClickListener {
            if (item.isExpanded) {
                collapse(helper.adapterPosition)
            } else {
                expand(helper.adapterPosition)
            }
        }
    }
}
