/*
 * Quiz kinds read from JSON strings; deserialize returns the constant for an exact name match and
 * null for any other string, so valueOf is never reached with an unknown name.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.Deserializer

enum class QuizKind: Deserializer<QuizKind> {
  ErrorbagRedoQuiz,
  ErrorbagStrengthenQuiz,
  RedoQuiz,
  StrengthenQuiz,
  ;

  override fun deserialize(jsonEnum: String): QuizKind? {
    return when(jsonEnum) {
      "ErrorbagStrengthenQuiz",
      "RedoQuiz",
      "ErrorbagRedoQuiz",
      "StrengthenQuiz",
        -> valueOf(jsonEnum)
      else -> null
    }
  }
}
