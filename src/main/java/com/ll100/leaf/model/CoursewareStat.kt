/*
 * Holds a count recorded for one courseware within a textbook.
 */
package com.ll100.leaf.model

class CoursewareStat: BaseModel() {
  var textbookId: Long = 0
  var coursewareId: Long = 0
  lateinit var coursewareName: String
  var count: Int = 0
}
