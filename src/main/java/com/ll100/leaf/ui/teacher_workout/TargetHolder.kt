/*
 * Gives an implementer a settable, nullable homework paper statistic as its target.
 */
package com.ll100.leaf.ui.teacher_workout

import com.ll100.leaf.model.HomeworkPaperStatistic

interface TargetHolder {
  var target: HomeworkPaperStatistic?
}
