/*
 * Starts an EntryContainer holding exactly one PaperItem in a mutable list.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperItem

open class SingleEntryList(entry: PaperItem) : EntryContainer(mutableListOf(entry)) {
}
