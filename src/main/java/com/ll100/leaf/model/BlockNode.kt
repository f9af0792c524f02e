package com.ll100.leaf.model

/**
 * A heading block; level is set by the subclass for each tag, from 1 (h1) to 4 (h4).
 */
open class BlockNode : PlainRecord() {
    var level: Int = 0
    var children: List<InlineElement> = listOf()

    override fun accept(visitor: NodeVisitor) {
        visitor.visitHeading(this)
    }
}
