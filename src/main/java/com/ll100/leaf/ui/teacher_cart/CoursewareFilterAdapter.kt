/*
 * Binds a flat, expandable list of courseware filter rows, including unit modules, units,
 * textbooks, sub-textbooks, courseware and textbook groups, to row layouts by item type. Each bind
 * draws the item's title through its own render, then sets the check image from isSelected.
 * Expandable rows also get an arrow that shows whether they are open. Selection is shared state on
 * the items in entities: a tap on a check clears every item's flag before setting the tapped one,
 * so at most one row stays selected, and then the whole list is redrawn.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_math.R
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import java.util.LinkedList

class CoursewareFilterAdapter(private val entities: LinkedList<SelectableItem>) : BaseMultiItemQuickAdapter<SelectableItem, BaseViewHolder>(entities) {
    /**
     * Three types share the primary layout and two share the secondary one, so a row's look
     * depends only on its depth. Each type id must be distinct within this adapter, or a later
     * registration replaces the earlier layout.
     */
    init {
        addItemType(UnitModuleItem.getUnitModuleType(), R.layout.fragment_teacher_filter_primary_courseware_item)
        addItemType(UnitItem.unitItemType, R.layout.fragment_teacher_filter_secondary_courseware_item)

        addItemType(TextbookItem.textbookItemType, R.layout.fragment_teacher_filter_primary_courseware_item)
        addItemType(TextbookItem2.subTextbookType, R.layout.fragment_teacher_filter_secondary_courseware_item)

        addItemType(CoursewareItem.coursewareType, R.layout.fragment_teacher_filter_thirdary_courseware_item)

        addItemType(TextbookGroupItem.groupType, R.layout.fragment_teacher_filter_primary_courseware_item)
    }

    /**
     * Only resets flags on the backing list and does not redraw, so callers must notify the
     * adapter themselves.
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

        // Only expandable items get indicator binding; other rows leave the indicator view as the
        // layout or a recycled row left it.
        if (item is AbstractExpandableItem<*>) {
           bindExpandIndicator(item, indicator, holder)
        }
    }

    private fun bindSelectCheck(item: SelectableItem, checkView: ImageView) {
        if (item.isSelected) {
            checkView.setImageResource(R.drawable.select_check)
        } else {
            checkView.setImageResource(R.drawable.select_uncheck)
        }
        // The check acts as a single-select toggle. Tapping a selected row just clears it; tapping
        // an unselected row clears all rows first, so selecting B while A is selected leaves only
        // B set.
        checkView.setOnClickListener {
            if (item.isSelected) {
                item.isSelected = false
            } else {
                clearSelection()
                item.isSelected = true
            }
            // A full refresh is needed because clearSelection may have changed rows other than the
            // tapped one.
            notifyDataSetChanged()
        }
    }

    private fun bindExpandIndicator(item: AbstractExpandableItem<*>, indicatorView: ImageView, helper: BaseViewHolder) {
        // The arrow is hidden when there are no children, since there is nothing to expand.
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
        // The position is read when the click happens rather than at bind time, because expanding
        // or collapsing earlier rows shifts later positions.
        indicatorView.setOnClickListener {
            if (item.isExpanded) {
                collapse(helper.adapterPosition)
            } else {
                expand(helper.adapterPosition)
            }
        }
    }
}
