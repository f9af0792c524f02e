/*
 * Image record node with an inline summary and nested child records, visited through
 * visitImageNode.
 */
package com.ll100.leaf.model

class ImageNode: PlainRecord() {
    var summary: List<InlineElement> = listOf()
    var children: List<PlainRecord> = listOf()

    override fun accept(visitor: NodeVisitor) {
        visitor.visitImageNode(this)
    }
}
