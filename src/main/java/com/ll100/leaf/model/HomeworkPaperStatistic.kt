/*
 * Per-paper homework result whose confirmed, checked and finished states come from nullable
 * timestamps rather than stored flags, so setting or clearing a date is what changes the state.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date

class HomeworkPaperStatistic: BaseModel() {
  var homeworkId = 0L

  lateinit var accuracy : BigDecimal

  var confirmedAt: Date? = null

  var finishedAt: Date? = null

  var score: BigDecimal? = null

  var spentTime = 0L

  var submissionCount = 0

  var checkedAt: Date? = null

  var unrevisedCount = 0

  var revised: Boolean? = null

  var overdue = false

  var workathonerId = 0L

  var processedCount = 0

  /**
   * Setting confirmedAt back to null makes this return false again.
   */
  fun isConfirmed(): Boolean {
    return this.confirmedAt != null
  }

  fun isChecked(): Boolean {
    return this.checkedAt != null
  }

  fun isFinished(): Boolean {
    return this.finishedAt != null
  }
}
