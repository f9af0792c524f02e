/*
 * Blank record node that sends itself to the visitor's visitBlankNode handler.
 */
package com.ll100.leaf.model

class BlankNode: PlainRecord() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitBlankNode(this)
    }
}
