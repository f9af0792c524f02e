/*
 * Question statistics: clazz wrong and total counts and wrong percentage, alongside the question,
 * courseware and school statistics.
 */
package com.ll100.leaf.model

import com.ll100.leaf.client.SchoolQuestionStatistics
import java.math.BigDecimal
import java.util.Date

class QuestionStatistic : BaseModel() {
  lateinit var questionDetails: QuestionDetail
  lateinit var question: Question
  var coursewareId: Long = 0
  lateinit var updatedAt: Date
  var clazzId: Long = 0
  lateinit var publishedOn: Date
  lateinit var courseware: Courseware
  /**
   * suite is the only reference that may be null; the lateinit ones throw if read unset.
   */
  var suite: ContentBlock? = null
  lateinit var schoolQuestionStatistic: SchoolQuestionStatistics
  lateinit var createdAt: Date
  lateinit var clazzWrongPercent: BigDecimal
  var clazzWrongCount: Long = 0
  var clazzTotalCount: Long = 0
  var schoolbookId: Long = 0
}
