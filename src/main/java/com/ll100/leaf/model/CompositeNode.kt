/*
 * An inline element built from child elements that reports itself to visitors as a sentence node.
 */
package com.ll100.leaf.model

class CompositeNode : InlineElement() {
  var children: List<InlineElement> = mutableListOf()

  override fun accept(visitor: NodeVisitor) {
    visitor.visitSentenceNode(this)
  }

  /**
   * The first child with a non-null answer decides the result. With no children, or only null
   * answers, the result is false rather than null.
   */
  override fun startWithPunctuation(): Boolean? {
    return children.firstNotNullOfOrNull { it.startWithPunctuation() } ?: false
  }
}
