/*
 * Wraps a single PaperItem and its ContentBlock suite as a page item. Visitors get an outro page
 * and then a question page, and after the base defaults the view is always marked editable.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.MediaItemSet
import com.ll100.leaf.model.PaperItem

class SuiteItem(entry: PaperItem, suite: ContentBlock) : EntryContainer(mutableListOf(entry)) {
    var testPaperRef: MediaItemSet? = null
    val suite: ContentBlock

    init {
        id = entry.id
        this.suite = suite
    }

    override fun accept2(visitor: PageVisitor) {
        visitor.onOutroPage(this)
        visitor.onQuestionPage(this)
    }

    override fun applyDefaults(view: ToggleListener, testPaperEntries: SuiteLoader) {
        super.applyDefaults(view, testPaperEntries)
        view.onEditableChanged(true)
    }
}
