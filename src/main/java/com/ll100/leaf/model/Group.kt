package com.ll100.leaf.model

/**
 * A named group of students within a class.
 */
class Group : BaseModel() {
    lateinit var name: String
    var studentships: List<ClazzStudent> = ArrayList()
    var students: List<StudentProfile> = ArrayList()
}
