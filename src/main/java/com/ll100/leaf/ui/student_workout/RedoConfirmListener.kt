/*
 * Handles the redo dialog's confirm button. It logs a start-of-practice analytics event, then
 * opens SpeechTextTestingActivity for a result, passing the activity's workathon, homework, paper
 * and subject.
 */
package com.ll100.leaf.ui.student_workout

import android.content.DialogInterface
import org.jetbrains.anko.intentFor

class RedoConfirmListener(private val activity: AbstractHomeworkSpeakableActivity) : DialogInterface.OnClickListener {
  /**
   * The which argument is unused, so every button wired to this listener does the same thing.
   */
  override fun onClick(dialog: DialogInterface, which: Int) {
    // record mixpanel action
    activity.mixpanel.trackEventWithProps("学生开始作业练习", activity.homework, activity.workathon, activity.homework.schoolbook, activity.workathon.clazz)

    activity.startActivityForResult(activity.intentFor<SpeechTextTestingActivity>("workathon" to activity.workathon, "homework" to activity.homework, "homeworkPaper" to activity.homeworkPaper, "subject" to activity.subject), 0)
  }

}
