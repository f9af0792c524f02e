package com.ll100.leaf.model

import com.ll100.leaf.utils.Deserializer

/**
 * How a question is marked: by a numeric score, or only by its answer state (right/wrong).
 */
enum class ScoreRule : Deserializer<ScoreRule> {
  score,
  state;

  /**
   * Only the exact lowercase names map to a rule; any other string gives null.
   */
  override fun deserialize(jsonEnum: String): ScoreRule? {
    return when (jsonEnum) {
      "score", "state" -> valueOf(jsonEnum)
      else -> null
    }
  }
}
