/*
 * Serializable base node; by default accept calls visitor.visitNode.
 */
package com.ll100.leaf.model

import java.io.Serializable

open class Node : Serializable, Mappable {
  open fun accept(visitor: NodeVisitor) {
    visitor.visitNode(this)
  }
}
