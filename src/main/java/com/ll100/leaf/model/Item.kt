/*
 * Open record of inline children that dispatches to visitSectionNode, not to an item-specific
 * handler.
 */
package com.ll100.leaf.model

open class Item: PlainRecord() {
    var children: List<InlineElement> = listOf()

    override fun accept(visitor: NodeVisitor) {
        visitor.visitSectionNode(this)
    }
}
