/*
 * Holds one school's total count, wrong count and wrong percentage for a question within a
 * schoolbook and courseware.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.BaseModel
import java.math.BigDecimal

class SchoolQuestionStatistics : BaseModel() {
  var schoolId: Long = 0
  var schoolbookId: Long = 0
  var questionId: Long = 0
  var coursewareId: Long = 0

  var schoolTotalCount: Long = 0
  var schoolWrongCount: Long = 0
  /**
   * Declared lateinit, so reading it before it is assigned throws.
   */
  lateinit var schoolWrongPercent: BigDecimal

}
