package com.ll100.leaf.ui.common.testable

open class TextStyle(var weight: Float, var level: Int, val timestamp: Long, val count: Int, var style: MutableList<String> = mutableListOf()) {

  open fun copy(): TextStyle {
    // The copy shares the same style list, so changing one copy's list changes the other's too.
    return TextStyle(weight, level, timestamp, count, style)
  }
}
