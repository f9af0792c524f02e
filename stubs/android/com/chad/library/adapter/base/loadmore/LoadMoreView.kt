// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry): the members this app calls.
package com.chad.library.adapter.base.loadmore

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder

/**
 * The footer shown under a list that loads more rows: one layout holding a loading view, a
 * failure view and an end view, of which the one matching the current state is shown.
 */
abstract class LoadMoreView {

    // Public (not internal) because the Java adapter in another package sets them.
    var loadMoreStatus = STATUS_DEFAULT

    /** After the last page, hide the footer instead of showing the end view. */
    var isLoadEndGone = false

    abstract fun getLayoutId(): Int

    protected abstract fun getLoadingViewId(): Int

    protected abstract fun getLoadFailViewId(): Int

    protected abstract fun getLoadEndViewId(): Int

    fun convert(holder: BaseViewHolder) {
        show(holder, getLoadingViewId(), loadMoreStatus == STATUS_LOADING)
        show(holder, getLoadFailViewId(), loadMoreStatus == STATUS_FAIL)
        show(holder, getLoadEndViewId(), loadMoreStatus == STATUS_END && !isLoadEndGone)
    }

    private fun show(holder: BaseViewHolder, viewId: Int, visible: Boolean) {
        holder.itemView.findViewById<View>(viewId)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object {
        const val STATUS_DEFAULT = 1
        const val STATUS_LOADING = 2
        const val STATUS_FAIL = 3
        const val STATUS_END = 4
    }
}
