/*
 * Wraps a textbook as a top-level, expandable row whose children are UnitItem rows. It always
 * reports level 0 and type 101, and it draws only its name into the title.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.Textbook

class UnitModuleItem(val unitModule: Textbook, override var isSelected: Boolean) : AbstractExpandableItem<UnitItem>(), SelectableItem, Mappable {

    /**
     * The value 101 is also used by KnowledgeItem's primary type, but the two are registered in
     * separate adapters, so they do not collide.
     */
    override fun getItemType(): Int {
        return UNIT_MODULE
    }

    override fun render(title: TextView, check: ImageView) {
        title.text = unitModule.name
    }

    /**
     * Always 0, so these rows sit at the root when the adapter expands or collapses them.
     */
    override fun getLevel(): Int {
        return 0
    }

    companion object {
        private const val UNIT_MODULE = 101
        fun getUnitModuleType(): Int {
            return UNIT_MODULE
        }
    }
}
