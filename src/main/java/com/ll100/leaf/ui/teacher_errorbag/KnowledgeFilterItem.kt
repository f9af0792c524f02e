/*
 * Wraps a KnowledgePoint as an expandable, selectable tree row. Level 1 gives the primary row type
 * and every other level gives the secondary type. render fills in only the name, so the check
 * image is left for the adapter to draw.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.ui.teacher_cart.SelectableItem

class KnowledgeFilterItem(
        val knowledge: KnowledgePoint,
        override var isSelected: Boolean,
        val knowledgeLevel: Int
) : AbstractExpandableItem<MultiItemEntity>(), SelectableItem, Mappable {

    companion object {
        val KNOWLEDGE_PRIMARY = 101
        val KNOWLEDGE_SECONDARY = 102
    }

    override fun getItemType(): Int {
        // Any level other than 1, including 0 or 3, maps to KNOWLEDGE_SECONDARY.
        return if (knowledgeLevel == 1) KNOWLEDGE_PRIMARY else KNOWLEDGE_SECONDARY
    }

    override fun getLevel(): Int {
        return knowledgeLevel
    }

    override fun render(title: TextView, check: ImageView) {
        title.text = knowledge.name
    }

}
