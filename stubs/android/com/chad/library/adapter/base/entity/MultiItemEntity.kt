// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry): the members this app calls.
package com.chad.library.adapter.base.entity

/** An item of a multi-type list; its type picks the row layout. */
interface MultiItemEntity {
    fun getItemType(): Int
}
