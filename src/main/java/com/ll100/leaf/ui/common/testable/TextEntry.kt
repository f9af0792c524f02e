/*
 * List entry holding a title text and the item's primary-heading flag. The text is either
 * collected from the first content node or given directly by name.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AudioNode
import com.ll100.leaf.model.BlockNode
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.PaperItem

open class TextEntry : SingleEntryList {
    var text: String = ""
    var primaryHeading: Boolean = false
        private set

    constructor(entry: PaperItem) : super(entry) {
        // Only the first node is visited, and empty formattedContent makes first() throw. Audio
        // node contents, including those nested in a heading, are concatenated into text.
        entry.formattedContent.first().accept(object : NodeVisitor() {
            override fun visitHeading(node: BlockNode) {
                node.children.map { it.accept(this) }
            }

            override fun visitAudioNode(node: AudioNode) {
                text += node.content
            }
        })

        primaryHeading = entry.isPrimaryHeading
    }

    constructor(entry: PaperItem, name: String) : super(entry) {
        text = name
        primaryHeading = entry.isPrimaryHeading
    }

    /**
     * Reports itself as an entry page, then as a question page, in that order.
     */
    override fun accept2(visitor: PageVisitor) {
        visitor.onEntryPage(this)
        visitor.onQuestionPage(this)
    }
}
