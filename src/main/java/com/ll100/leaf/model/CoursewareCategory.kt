/*
 * Holds a courseware category's name, description, tags, cover, lookup key and optional teacher
 * and student groupings.
 */
package com.ll100.leaf.model

class CoursewareCategory: BaseModel() {
  var teacherGrouping: String? = null
  var studentGrouping: String? = null
  lateinit var name: String
  var tagList: List<String> = mutableListOf()
  lateinit var description: String
  lateinit var lookupBy: String
  lateinit var coverUrl: String
}
