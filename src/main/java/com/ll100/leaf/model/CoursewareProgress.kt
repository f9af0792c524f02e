/*
 * Progress counters for one courseware; latestFinishedAt throws if read before assignment.
 */
package com.ll100.leaf.model

import java.util.Date

class CoursewareProgress: BaseModel() {
    var coursewareId: Long = 0
    var finishedPartitionsCount: Int = 0
    lateinit var latestFinishedAt: Date
    var totalPartitionsCount: Int = 0
}
