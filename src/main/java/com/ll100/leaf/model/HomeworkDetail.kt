/*
 * Pairs homework details with per-paper statistics, a list that defaults to empty.
 */
package com.ll100.leaf.model

class HomeworkDetail : BaseModel() {
    lateinit var homework: CoursewareDetail
    var homeworkPapers: List<HomeworkPaperStatistic> = ArrayList()
}
