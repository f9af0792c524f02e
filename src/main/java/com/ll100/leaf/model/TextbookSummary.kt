/*
 * Groups a schoolbook with textbook categories and statistics; both lists default to empty.
 */
package com.ll100.leaf.model

class TextbookSummary: BaseModel() {
    lateinit var schoolbook: Schoolbook
    var textbooks: List<CoursewareCategory> = ArrayList()
    var summary: List<CoursewareStat> = ArrayList()
}
