/*
 * Reports whether the holder's current target exists and is finished; a null target counts as
 * unfinished.
 */
package com.ll100.leaf.ui.teacher_workout

class HomeworkFinishedChecker(private val provider: TargetHolder) {

    val isFinished: Boolean
        get() {
            val target = provider.target
            return target != null && target.isFinished()
        }

    fun isNotFinished(): Boolean {
        return !isFinished
    }
}
