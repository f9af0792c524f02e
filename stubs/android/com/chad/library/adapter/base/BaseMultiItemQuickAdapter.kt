// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry): the members this app calls.
package com.chad.library.adapter.base

import android.util.SparseIntArray
import com.chad.library.adapter.base.entity.MultiItemEntity

/** An adapter whose rows take their layout from their item's type, as registered by [addItemType]. */
abstract class BaseMultiItemQuickAdapter<T : MultiItemEntity, K : BaseViewHolder>(data: List<T>?) :
    BaseQuickAdapter<T, K>(0, data) {

    private val layouts = SparseIntArray()

    protected fun addItemType(type: Int, layoutResId: Int) {
        layouts.put(type, layoutResId)
    }

    override fun itemTypeAt(position: Int): Int = getData()[position].getItemType()

    override fun layoutIdFor(viewType: Int): Int {
        val layout = layouts.get(viewType, NO_LAYOUT)
        check(layout != NO_LAYOUT) { "No layout was added for item type $viewType" }
        return layout
    }

    private companion object {
        const val NO_LAYOUT = -404
    }
}
