package com.ll100.leaf.model

/**
 * One workathon in the teacher's homework list, with per-homework paper counts.
 */
class WorkathonInfo : BaseModel() {
    lateinit var workathon: Assignment
    var homeworkStats: List<HomeworkStats> = ArrayList()

    /**
     * The stats keyed by homework id, rebuilt on each read.
     */
    val homeworkStatsMapping: MutableMap<Long, HomeworkStats>
        get() = homeworkStats.associateByTo(HashMap()) { it.homeworkId }
}
