/*
 * A level-1 node in the expandable tree, holding CoursewareItem children and showing the unit's
 * name.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.Unit2

class UnitItem(val unit: Unit2, override var isSelected: Boolean) : AbstractExpandableItem<CoursewareItem>(), SelectableItem, Mappable {
  companion object {
    /**
     * Exposes the private type 102, distinct from textbook rows' 103.
     */
    val unitItemType = UNIT
    private const val UNIT = 102
  }

  override fun getItemType(): Int {
    return UNIT
  }

  /**
   * Only the title is set; the check image is left untouched.
   */
  override fun render(title: TextView, check: ImageView) {
    title.text = unit.name
  }

  override fun getLevel(): Int {
    return 1
  }
}
