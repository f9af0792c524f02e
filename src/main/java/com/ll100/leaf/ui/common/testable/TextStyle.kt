/*
 * Text drawing settings, where copy shares the same style list, so adding to one copy shows in
 * both.
 */
package com.ll100.leaf.ui.common.testable

open class TextStyle(var textSize: Float, var width: Int, val highlightId: Long, val textColor: Int, var style: MutableList<String> = mutableListOf()) {

  open fun copy(): TextStyle {
    return TextStyle(textSize, width, highlightId, textColor, style)
  }
}
