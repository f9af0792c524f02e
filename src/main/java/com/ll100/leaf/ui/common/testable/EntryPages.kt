package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperItem

/**
 * Builds the partition pages of the entries with the given builder and returns the builder, so
 * the caller can pick partitions with selectPages.
 */
fun buildEntryPages(builder: EntryListBuilder, entries: List<PaperItem>): EntryListBuilder {
    return builder.build(entries)
}
