package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import d.d.a.c.a.h.c

public interface SelectableItem : c {

  /**
   * Selection state lives on the item itself, so it survives row recycling.
   */
  public var isSelected: Boolean

  public fun render(acItemTitleTV: TextView, acItemCheckIV: ImageView)


}
