/*
 * Lists the block kinds and turns a JSON string into one of them, or into null.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.Deserializer

enum class BlockType : Deserializer<BlockType> {
  heading, question, suite, text;

  /**
   * Only the four exact lowercase names match, and any other string gives null instead of
   * throwing.
   */
  override fun deserialize(jsonEnum: String): BlockType? {
    return when(jsonEnum) {
      "question", "text", "suite", "heading" -> BlockType.valueOf(jsonEnum)
      else -> null
    }
  }
}
