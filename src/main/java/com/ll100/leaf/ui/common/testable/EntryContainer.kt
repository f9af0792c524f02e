/*
 * Serializable holder for a list of PaperItem entries, keyed by the first entry's id; visitors get
 * the question-page callback, and defaults turn submitting and editing off.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperItem
import java.io.Serializable

open class EntryContainer() : Serializable {
    var id: Long = 0
    var entries: MutableList<PaperItem> = mutableListOf()

    fun setLabel(label: String?) {

    }


    /**
     * Throws on an empty list, because the id is read from the first entry.
     */
    constructor(entries: MutableList<PaperItem>) : this() {
        this.id = entries.first().id
        this.entries = entries
    }

    open fun accept2(visitor: PageVisitor) {
        visitor.onQuestionPage(this)
    }

    open fun applyDefaults(view: ToggleListener, testPaperEntries: SuiteLoader) {
        view.onSubmittingChanged(false)
        view.onEditableChanged(false)
    }
}
