package com.ll100.leaf.model

/**
 * A teacher teaching one subject in one class.
 */
class Teachership : BaseModel() {
    var clazzId: Long = 0
    var subjectId: Long = 0
    lateinit var subjectName: String
    lateinit var teacher: User3

    /**
     * Key for per-teachership caches, e.g. "TEACHERSHIP-7" for id 7 (same form as
     * Subject2.toCacheKey).
     */
    fun toCacheKey(): String {
        return "TEACHERSHIP-$id"
    }
}
