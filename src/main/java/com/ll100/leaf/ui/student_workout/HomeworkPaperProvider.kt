package com.ll100.leaf.ui.student_workout

import com.ll100.leaf.model.HomeworkPaperStatistic

/**
 * Exposes the current homework paper statistic, or null when none is available.
 */
interface HomeworkPaperProvider {
  val homeworkPaper: HomeworkPaperStatistic?
}
