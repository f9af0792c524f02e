/*
 * Wraps a knowledge point as a selectable, expandable row for the tree adapter. Its depth decides
 * both the row type (and so the layout) and the indentation the adapter applies. Only the title is
 * drawn here; the check is drawn by the adapter.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.Mappable

class KnowledgeItem(val knowledge: KnowledgePoint, override var isSelected: Boolean, val knowledgeLevel: Int)
    : AbstractExpandableItem<MultiItemEntity>(), SelectableItem, Mappable {

    /**
     * Level 1 maps to the primary type (101); every other level, such as 0, 2 or 3, maps to the
     * secondary type (102).
     */
    override fun getItemType(): Int {
        if (knowledgeLevel == 1)
            return KNOWLEDGE_PRIMARY
        else
            return KNOWLEDGE_SECONDARY
    }

    /**
     * The check view is left alone, since the adapter sets its image from isSelected.
     */
    override fun render(title: TextView, check: ImageView) {
        title.text = knowledge.name
    }

    /**
     * Feeds the expandable adapter's level; the tree adapter also multiplies it by 12dp for
     * indentation.
     */
    override fun getLevel(): Int {
        return knowledgeLevel
    }

    companion object {
        private const val KNOWLEDGE_PRIMARY = 101

        private const val KNOWLEDGE_SECONDARY = 102

        fun getKnowledgePrimary(): Int {
            return KNOWLEDGE_PRIMARY
        }
        fun getKnowledgeSecondary(): Int {
            return KNOWLEDGE_SECONDARY
        }
    }
}
