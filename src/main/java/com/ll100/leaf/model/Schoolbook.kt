package com.ll100.leaf.model

import java.util.HashMap

/**
 * A schoolbook volume, e.g. series "人教版" with volume "三年级上册". fullname is the whole title
 * shown in lists; gradeCode and semester (a Semester code) say which grade and term it is for.
 * Books of the schooling edition are the ones searched by grade and term; the others are listed
 * by editionName.
 */
class Schoolbook : BaseModel(), Trackable {
    lateinit var fullname: String
    lateinit var series: String
    lateinit var volumeName: String
    var subjectId: Long = 0
    lateinit var subjectCode: String
    lateinit var gradeCode: String
    lateinit var semester: String
    lateinit var editionName: String
    var editionSchooling: Boolean = false
    override var eventProps: Map<String, Any> = HashMap()

    /**
     * Key for per-schoolbook caches, e.g. "SCHOOLBOOK-7" for id 7 (same form as
     * Teachership.toCacheKey).
     */
    fun toCacheKey(): String {
        return "SCHOOLBOOK-$id"
    }
}
