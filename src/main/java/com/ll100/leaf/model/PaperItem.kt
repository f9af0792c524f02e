/*
 * Paper item with type flags for text, heading, suite or question; headings split into primary and
 * secondary by level.
 */
package com.ll100.leaf.model

import org.apache.commons.math3.fraction.BigFraction

class PaperItem : BaseModel() {
  /**
   * Must be set before any is-flag is read, or each getter throws.
   */
  lateinit var type: BlockType
  var level: Int? = null
  var partitionId: Long? = null
  var suiteId: Long? = null
  var questionId: Long? = null
  var column: Int? = null
  var formattedContent: List<PlainRecord> = mutableListOf()
  var questionNo: String? = null
  var questionScore: BigFraction? = null

  val isText: Boolean
    get() {
      return type == BlockType.text
    }

  val isHeading: Boolean
    get() {
      return type == BlockType.heading
    }

  val isPrimaryHeading: Boolean
    get() {
      // Primary means level exactly 2; any other level, or null, makes the heading secondary.
      return type == BlockType.heading && level != null && level == 2
    }

  val isSecondaryHeading: Boolean
    get() {
      return type == BlockType.heading && !isPrimaryHeading
    }

  val isSuite: Boolean
    get() {
      return type == BlockType.suite
    }

  val isQuestion: Boolean
    get() {
      return type == BlockType.question
    }
}
