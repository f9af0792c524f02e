/*
 * Extends the answer record with inputs, revision items and processing counters, and derives
 * status and question-id lists from them.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date

class AnswerSheet : AnswerRecord(), Trackable {
  lateinit var createdAt: Date
  lateinit var token: String
  var testPaperId: Long = 0
  var startAt: Date? = null
  var answerInputs: MutableList<AnswerInput> = mutableListOf()
  var homeworkPaperId: Long = 0
  var studentId: Long = 0
  var progressDataText: String? = null
  var responseDate: Date? = null
  var revisionItems: MutableList<AnswerRecord3> = mutableListOf()
  var pendingQuestionsCount: Int = 0
  var processingQuestionsCount: Int = 0
  override var eventProps: MutableMap<String, Any> = mutableMapOf()
  lateinit var totalScore: BigDecimal


  val isProcessing: Boolean
    get() {
      return processingQuestionsCount > 0
    }

  /**
   * Depends only on processingQuestionsCount; pendingQuestionsCount plays no part.
   */
  val isProcessed: Boolean
    get() {
      return !isProcessing
    }

  fun wrongQuestionIds(): List<Long> {
    // Duplicates collapse in first-seen order: inputs for questions 5, 5, 7 give [5, 7].
    return answerInputs.filter { it.state == AnswerState.wrong }.map { it.questionId }.distinct()
  }

  fun collectedQuestionIds(): List<Long> {
    return answerInputs.filter { it.collected }.map { it.questionId }.distinct()
  }

  fun findUnrevisedItems(): List<AnswerRecord3> {
    // Keeps every item whose state is anything other than revised.
    return revisionItems.filter { it.state != ReviewStatus.revised }
  }
}
