/*
 * An inline element that visitors see as an option node; it never starts with punctuation.
 */
package com.ll100.leaf.model

class LeafNode : InlineElement() {
  override fun accept(visitor: NodeVisitor) {
    visitor.visitOptionNode(this)
  }

  override fun startWithPunctuation(): Boolean {
    return false
  }
}
