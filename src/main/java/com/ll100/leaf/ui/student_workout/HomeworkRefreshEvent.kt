package com.ll100.leaf.ui.student_workout

/**
 * EventBus event telling the homework container that its lists are stale: on receipt it resets
 * the refresh time and drops the cached status, so the next status event is applied in full.
 */
class HomeworkRefreshEvent
