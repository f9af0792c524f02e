/*
 * Reports whether the provider's current homework paper is finished and posts that paper on the
 * default EventBus.
 */
package com.ll100.leaf.ui.student_workout

import org.greenrobot.eventbus.EventBus

class WorkoutRecordGuard(private val provider: HomeworkPaperProvider) {

    val isFinished: Boolean
        get() {
            // A missing paper counts as not finished, so isUnfinished is then true.
            return provider.homeworkPaper?.isFinished() == true
        }

    val isUnfinished: Boolean
        get() {
            return !isFinished
        }

    fun postStudentHomework() {
        // Posts the provider's current homeworkPaper, if there is one.
        val p = provider.homeworkPaper ?: return
        EventBus.getDefault().post(p)
    }
}
