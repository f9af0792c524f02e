package com.ll100.leaf.model

/**
 * One page of the student's homework list, with the unfinished and unrevised totals in extra.
 */
class HomeworkPaperCounts : BaseModel() {
    var list: List<WorkathonerInfo> = ArrayList()
    var extra: Map<String, Any> = HashMap()

    /**
     * A missing count reads as 0.
     */
    fun unfinishedHomeworkPapersCount(): Int {
        val value = extra["unfinished_homework_papers_count"] as Number?
        return value?.toInt() ?: 0
    }

    fun unrevisedHomeworkPapersCount(): Int {
        val value = extra["unrevised_homework_papers_count"] as Number?
        return value?.toInt() ?: 0
    }
}
