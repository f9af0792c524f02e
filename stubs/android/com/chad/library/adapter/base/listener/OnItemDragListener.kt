// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry): the members this app calls.
package com.chad.library.adapter.base.listener

import androidx.recyclerview.widget.RecyclerView

/** Told when a row of a draggable adapter is picked up, moved over another row, and dropped. */
interface OnItemDragListener {
    fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int)

    fun onItemDragMoving(source: RecyclerView.ViewHolder?, from: Int, target: RecyclerView.ViewHolder?, to: Int)

    fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int)
}
