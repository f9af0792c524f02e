package com.ll100.leaf.model

/**
 * One workathon in the student's homework list, with the student's papers for its homeworks.
 * rowId is the paging cursor sent back as before_row_id.
 */
class WorkathonerInfo : BaseModel() {
    lateinit var workathon: Assignment
    var homeworkPapers: List<HomeworkPaperStatistic> = ArrayList()
    var rowId: String? = null

    /**
     * Null when the student has no paper for that homework yet.
     */
    fun findHomeworkPaper(homeworkId: Long): HomeworkPaperStatistic? {
        return homeworkPapers.find { it.homeworkId == homeworkId }
    }
}
