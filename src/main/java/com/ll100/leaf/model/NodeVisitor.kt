/*
 * Visitor with an empty overridable callback per node type; subclasses override only the kinds
 * they handle, and the rest do nothing.
 */
package com.ll100.leaf.model

open class NodeVisitor {
  open fun visitNode(node: Node) {}
  open fun visitChoiceNode(node: Formula) {}
  open fun visitOptionNode(node: LeafNode) {}
  open fun visitTextNode(node: TextBlock) {}
  open fun visitHeading(node: BlockNode) {}
  open fun visitSentenceNode(node: CompositeNode) {}
  open fun visitBlankNode(node: BlankNode) {}
  open fun visitSectionNode(node: Item) {}
  open fun visitAudioNode(node: AudioNode) {}
  open fun visitImageNode(node: ImageNode) {}
}
