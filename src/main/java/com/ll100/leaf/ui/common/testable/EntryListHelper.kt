package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperItem

object EntryListHelper {

    fun build(builder: EntryListBuilder, entries: List<PaperItem>): List<PartitionPage> {
        return buildEntryPages(builder, entries).partitions
    }

    /**
     * The pages of all partitions in order, for one flat list.
     */
    fun toList(partitions: List<PartitionPage>): List<EntryContainer> {
        return partitions.flatMap { it.pages }
    }
}
