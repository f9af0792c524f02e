/*
 * A level-0 node in an expandable tree whose children are CoursewareItem entries, showing the
 * textbook's name.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Mappable

class TextbookItem(val textbook: CoursewareCategory, override var isSelected: Boolean): AbstractExpandableItem<CoursewareItem>(), SelectableItem, Mappable {
  companion object {
    /**
     * Exposes the private type 103 for code matching textbook rows.
     */
    val textbookItemType = TEXTBOOK
    private const val TEXTBOOK = 103
  }

  override fun getItemType(): Int {
    return TEXTBOOK
  }

  /**
   * Only the title is set; the check image is left untouched.
   */
  override fun render(title: TextView, check: ImageView) {
    title.text = textbook.name
  }

  override fun getLevel(): Int {
    return 0
  }
}
