package com.ll100.leaf.ui.common.testable

/**
 * A view that renders one kind of check page. Every kind defaults to showing nothing, so a view
 * overrides only the kinds it renders.
 */
interface HomeworkCheckView {
    fun showPage(page: CheckListPage) {}

    fun showPage(page: HeaderPage) {}

    fun showPage(page: PartitionPage) {}

    fun showPage(page: CheckPage) {}
}
