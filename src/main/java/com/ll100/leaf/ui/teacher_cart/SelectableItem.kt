/*
 * Expandable list entries that keep a selected flag and draw themselves into a title and a check
 * icon.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.MultiItemEntity

public interface SelectableItem : MultiItemEntity {

  public var isSelected: Boolean

  public fun render(acItemTitleTV: TextView, acItemCheckIV: ImageView)


}
