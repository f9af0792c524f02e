/*
 * Second-tier row in an expandable list, showing a courseware category's name and holding
 * CoursewareItem children; its check icon is always hidden.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Mappable
import com.chad.library.adapter.base.entity.AbstractExpandableItem

public class TextbookItem2 constructor(public val textbook: CoursewareCategory, isSelected: Boolean) : AbstractExpandableItem<CoursewareItem>(), SelectableItem, Mappable {

  companion object {
    /**
     * Type 106 differs from the group row's 105, letting a multi-type adapter pick a layout per
     * tier.
     */
    private val SUB_TEXTBOOK: Int = 106

    public val subTextbookType: Int
      get() {
        return SUB_TEXTBOOK
      }
  }

  override var isSelected: Boolean = false
  public override fun getItemType(): Int {
    return SUB_TEXTBOOK
  }

  override fun render(acItemTitleTV: TextView, acItemCheckIV: ImageView) {
    acItemTitleTV.setText(textbook.name)
    acItemCheckIV.setVisibility(View.GONE)
  }
  public override fun getLevel(): Int {
    return 1
  }

  /**
   * Runs after the false default above, so the constructor's isSelected is the value that sticks.
   */
  init {
    this.isSelected = isSelected
  }
}
