/*
 * Summary of a test paper: name, total score, question count and estimated time.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class TestPaperInfo : BaseModel() {

  lateinit var name: String
  lateinit var totalScore: BigDecimal
  var questionsCount = 0
  var estimateTime = 0
}
