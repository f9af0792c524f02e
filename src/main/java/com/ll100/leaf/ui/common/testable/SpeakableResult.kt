package com.ll100.leaf.ui.common.testable

import java.math.BigDecimal

/**
 * Result of evaluating one recorded question: the evaluator score (0 to 100) when the question is
 * scored, the recognized text when it is recognized, and the evaluator's raw JSON.
 */
class SpeakableResult(
    val questionId: Long,
    val score: BigDecimal?,
    val text: String?,
    val rawData: String?
)
