package com.ll100.leaf.model

import org.joda.time.DateTime

/**
 * EventBus event posted by the teacher homework list after a refresh: the fetched page and the
 * container's sync time. count is the page's unconfirmed-homeworks count, shown as the tab badge.
 */
class WorkathonStat(val page: PagedResult, val syncedAt: DateTime) {
    val count: Int
        get() = page.unconfirmedHomeworksCount()
}
