package com.ll100.leaf.ui.common.testable

/**
 * The pages of one partition of a test paper, in paper order.
 */
class PartitionPage(val partitionId: Long?, val pages: List<EntryContainer>) : EntryContainer(), List<EntryContainer> by pages {
    init {
        entries = pages.flatMap { it.entries }.toMutableList()
    }
}
