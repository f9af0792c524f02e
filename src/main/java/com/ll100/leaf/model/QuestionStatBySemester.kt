package com.ll100.leaf.model

/**
 * A clazz's wrong-question statistics for one semester; a null semesterId stands for the current
 * semester.
 */
class QuestionStatBySemester : BaseModel() {
    var semesterId: Long? = null
    var count: Int = 0
    /**
     * Wrong-question counts per courseware family, for the pie chart.
     */
    var statByCoursewaresFamilies: List<NameCount> = ArrayList()
}
