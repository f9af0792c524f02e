/*
 * Pairs a textbook category with a count that starts at zero.
 */
package com.ll100.leaf.model

class TextbookCount : BaseModel() {

  lateinit var textbook: CoursewareCategory
  var count = 0
}
