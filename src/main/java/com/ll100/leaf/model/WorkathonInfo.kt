package com.ll100.leaf.model

/**
 * One workathon in the teacher's homework list, with per-homework paper counts.
 * rowId is the paging cursor sent back as before_row_id.
 */
class WorkathonInfo : BaseModel() {
    lateinit var workathon: Assignment
    var homeworkStats: List<HomeworkStats> = ArrayList()
    var rowId: String? = null

    /**
     * The stats keyed by homework id, rebuilt on each read.
     */
    val homeworkStatsMapping: MutableMap<Long, HomeworkStats>
        get() = homeworkStats.associateByTo(HashMap()) { it.homeworkId }
}
