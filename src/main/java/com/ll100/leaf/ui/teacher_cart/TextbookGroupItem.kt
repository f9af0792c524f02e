/*
 * Top-level group row in an expandable list, labeled by the pair's string and holding
 * TextbookItem2 children; its check icon is always hidden.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Mappable
import com.chad.library.adapter.base.entity.AbstractExpandableItem

public class TextbookGroupItem constructor(public val textbookGroup: Pair<String, List<CoursewareCategory>>, isSelected: Boolean) : AbstractExpandableItem<TextbookItem2>(), SelectableItem, Mappable {

  companion object {
    private val TEXTBOOK_GROUP: Int = 105

    public val groupType: Int
      get() {
        return TEXTBOOK_GROUP
      }
  }

  /**
   * This default runs before the init block below, which then overwrites it with the constructor
   * argument.
   */
  override var isSelected: Boolean = false

  public override fun getItemType(): Int {
    return TEXTBOOK_GROUP
  }

  override fun render(acItemTitleTV: TextView, acItemCheckIV: ImageView) {
    acItemTitleTV.setText(textbookGroup.first)
    acItemCheckIV.setVisibility(View.GONE)
  }

  init {

    this.isSelected = isSelected
  }
  /**
   * Level 0 marks this as the outermost tier, above TextbookItem2 at level 1.
   */
  public override fun getLevel(): Int {
    return 0
  }

}
