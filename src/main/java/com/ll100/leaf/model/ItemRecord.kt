/*
 * Holds one item's score, offset, audio URL and graded flag, and builds a key from a prefix that
 * can be set later.
 */
package com.ll100.leaf.model

class ItemRecord(
    private val itemId: Int,
    private val offset: Double,
    private var score: Double?,
    private val audioUrl: String,
    private val graded: Boolean = true
) {
  private var prefix: String = ""

  fun scoreGap(): Double {
    // Score 8.0 and offset 5.5 give 2.5; a null score throws.
    return score!! - offset
  }

  fun getAudioUrl(): String {
    return audioUrl
  }

  fun getOffset(): Double {
    return offset
  }

  fun getScore(): Double? {
    return score
  }

  fun getItemId(): Int {
    return itemId
  }

  fun isGraded(): Boolean {
    return graded
  }

  fun buildItemKey(): String {
    // With prefix "p" and item 7 the key is "p-item.id7".
    return "$prefix-item.id$itemId"
  }

  fun setScore(score: Double?) {
    this.score = score
  }

  fun setPrefix(prefix: String) {
    this.prefix = prefix
  }
}
