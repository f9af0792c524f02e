package com.ll100.leaf.model

/**
 * EventBus event carrying a freshly loaded first page of the student's homework list, so the
 * homework tab badge can follow it: the page and whether a subject filter was on.
 */
class WorkathonerInfoCountEvent(
    val counts: HomeworkPaperCounts,
    val filtered: Boolean
) {

    /**
     * Ids of the listed workathons joined with ",", so two events for the same page content
     * give the same text.
     */
    fun workathonerId(): String {
        return counts.list.joinToString(",") { it.id.toString() }
    }

    /**
     * Which list the page came from: "filtered" (one subject) or "all".
     */
    fun action(): String {
        return if (filtered) "filtered" else "all"
    }

    /**
     * A filtered page counts only one subject, so the badge needs the unfiltered counts fetched
     * again.
     */
    fun needsRefetch(): Boolean {
        return filtered
    }

    /**
     * Homework papers still to do: unrevised plus unfinished.
     */
    fun unfinishedCount(): Int {
        return counts.unrevisedHomeworkPapersCount() + counts.unfinishedHomeworkPapersCount()
    }
}
