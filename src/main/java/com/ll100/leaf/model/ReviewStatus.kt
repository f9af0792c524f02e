/*
 * Lists the two review states, pending and revised.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.Deserializer

enum class ReviewStatus : Deserializer<ReviewStatus> {
  pending,
  revised;

  /**
   * Maps the exact JSON string to a constant. Any other spelling, including a change of case,
   * gives null.
   */
  override fun deserialize(jsonEnum: String): ReviewStatus? {
    return when (jsonEnum) {
      "pending" -> pending
      "revised" -> revised
      else -> null
    }
  }
}
