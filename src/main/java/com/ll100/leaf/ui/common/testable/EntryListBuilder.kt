package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.SuiteRepo

/**
 * Turns the entries of a test paper into pages grouped by partition: primary headings become
 * HeaderPage, other headings and text CheckPage, each question with a known question a
 * CheckListPage. Suites get pages of their own only for a testable list. An optional page filter
 * decides which pages a partition keeps.
 */
class EntryListBuilder(
    val testable: Boolean,
    private val questionRepo: ItemIdQuery = ItemIdQuery(),
    private val suiteRepo: SuiteRepo = SuiteRepo()
) {
    private var pageFilter: ((EntryContainer, PartitionPage) -> Boolean)? = null

    var partitions: List<PartitionPage> = listOf()
        private set

    fun setPageFilter(filter: (EntryContainer, PartitionPage) -> Boolean) {
        pageFilter = filter
    }

    fun build(entries: List<PaperItem>): EntryListBuilder {
        val grouped = LinkedHashMap<Long?, MutableList<EntryContainer>>()
        for (entry in entries) {
            val page = createPage(entry) ?: continue
            grouped.getOrPut(entry.partitionId) { mutableListOf() }.add(page)
        }
        partitions = grouped.map { (partitionId, pages) ->
            val section = PartitionPage(partitionId, pages)
            val filter = pageFilter
            if (filter == null) section else PartitionPage(partitionId, pages.filter { filter(it, section) })
        }
        return this
    }

    private fun createPage(entry: PaperItem): EntryContainer? {
        return when {
            entry.isPrimaryHeading -> HeaderPage(entry)
            entry.isHeading || entry.isText -> CheckPage(entry)
            entry.isQuestion -> questionRepo.id.findLast(entry.questionId ?: -1L)?.let { CheckListPage(entry, it) }
            entry.isSuite && testable -> suiteRepo.id.findLast(entry.suiteId ?: -1L)?.let { SuiteItem(entry, it) }
            else -> null
        }
    }

    fun selectPages(predicate: (PartitionPage) -> Boolean): List<PartitionPage> {
        return partitions.filter(predicate)
    }

    /**
     * The suites of the questions left on the pages.
     */
    fun buildSuiteRepo(): SuiteRepo {
        val repo = SuiteRepo()
        partitions.flatMap { it.pages }
            .filterIsInstance<CheckListPage>()
            .mapNotNull { it.question().suiteId }
            .distinct()
            .forEach { suiteId -> suiteRepo.id.findLast(suiteId)?.let { repo.add(it) } }
        return repo
    }
}
