// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry): the members this app calls.
package com.chad.library.adapter.base

import com.chad.library.adapter.base.entity.SectionEntity

/**
 * An adapter over section headers and entries: headers use [sectionHeadResId] and are filled by
 * [convertHead], entries use the row layout and are filled by [convert].
 */
abstract class BaseSectionQuickAdapter<T : SectionEntity<*>, K : BaseViewHolder>(
    layoutResId: Int,
    private val sectionHeadResId: Int,
    data: List<T>?
) : BaseQuickAdapter<T?, K>(layoutResId, data) {

    /** Fills a header row's views with [item]. */
    protected abstract fun convertHead(helper: K, item: T)

    override fun itemTypeAt(position: Int): Int =
        if (getData()[position]?.isHeader == true) SECTION_HEADER_VIEW else 0

    override fun layoutIdFor(viewType: Int): Int =
        if (viewType == SECTION_HEADER_VIEW) sectionHeadResId else super.layoutIdFor(viewType)

    override fun bindItem(holder: K, position: Int, viewType: Int) {
        val item = getData()[position]
        if (viewType == SECTION_HEADER_VIEW && item != null) {
            convertHead(holder, item)
        } else {
            convert(holder, item)
        }
    }

    private companion object {
        const val SECTION_HEADER_VIEW = 0x10000092
    }
}
