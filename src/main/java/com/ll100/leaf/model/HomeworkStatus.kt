package com.ll100.leaf.model

import org.joda.time.DateTime

/**
 * Posted on the EventBus after a homework list refresh, with the totals of the fetched page.
 */
class HomeworkStatus(page: HomeworkPaperCounts, val subjectFiltered: Boolean, val refreshedAt: DateTime) {
    val unfinishedCount: Int = page.unfinishedHomeworkPapersCount()
    val unrevisedCount: Int = page.unrevisedHomeworkPapersCount()

    /**
     * Identifies the state the totals describe: two statuses with equal ids need no new refresh.
     */
    val ids: List<Int> = listOf(unfinishedCount, unrevisedCount)
}
