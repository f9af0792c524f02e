package com.ll100.leaf.model

/**
 * Error bag counts of one subject in one semester, as name and count pairs. A null semesterId
 * stands for records not tied to a semester.
 */
class ErrorbagStatsBySemesters : BaseModel() {
    var subjectId: Long = 0
    var semesterId: Long? = null
    var summary: List<NameCount> = ArrayList()
}
