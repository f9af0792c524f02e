// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry): the members this app calls.
package com.chad.library.adapter.base.entity

/**
 * A list item that holds sub items, which the adapter's expand and collapse show and hide right
 * under it. Subclasses give the item's depth in [getLevel].
 */
abstract class AbstractExpandableItem<T> {

    private val subItems = ArrayList<T>()

    var isExpanded: Boolean = false

    abstract fun getLevel(): Int

    /** The same as [getLevel], for reading as a property. */
    val level: Int
        @JvmName("levelValue") get() = getLevel()

    fun hasSubItem(): Boolean = subItems.isNotEmpty()

    fun addSubItem(subItem: T) {
        subItems.add(subItem)
    }

    /** The sub items, read by the Java adapter in another package. */
    fun getSubItems(): List<T> = subItems
}
