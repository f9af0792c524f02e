/*
 * Pairs a test paper with a count that starts at zero.
 */
package com.ll100.leaf.model

class TestPaperCount : BaseModel() {

  lateinit var testPaper: TestPaper
  var count = 0
}
