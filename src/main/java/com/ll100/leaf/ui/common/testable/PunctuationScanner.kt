/*
 * Checks whether the nodes after index begin with punctuation.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.InlineElement

open class PunctuationScanner {

  lateinit var nodes: List<InlineElement>

  var index = -1

  /**
   * Nodes that return null are skipped, the first non-null answer wins, and the result is false if
   * there is none.
   */
  fun startsWithPunctuation(): Boolean {
    var i = index + 1
    while (i < nodes.size) {
      val meaningfulCharacter = nodes[i].startWithPunctuation()
      if (meaningfulCharacter != null) {
        return meaningfulCharacter
      }
      i += 1
    }
    return false
  }

}
