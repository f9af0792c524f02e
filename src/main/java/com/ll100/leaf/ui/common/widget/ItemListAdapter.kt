/*
 * Base list adapter over a list of items: the count and the items are read from the list passed
 * in, and position serves as the id. Subclasses set the row layout and fill each row in
 * bindItemView.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class ItemListAdapter<T> (dataList: MutableList<out T>): BaseAdapter() {

  private var items: MutableList<out T> = dataList
  /**
   * Must be set by the subclass before the first getView, because createItemView inflates this id.
   */
  private var itemLayoutId: Int = 0

  protected fun setItemLayoutId(itemLayoutId: Int) {
    this.itemLayoutId = itemLayoutId
  }

  override fun getCount(): Int {
    return items.size
  }

  override fun getItem(position: Int): T {
    return items[position]
  }

  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  fun createItemView(parent: ViewGroup): View {
    return LayoutInflater.from(parent.context).inflate(itemLayoutId, parent, false)
  }

  abstract fun bindItemView (context: Context, view: View, item: T)

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    // A recycled row is reused as it is, so bindItemView must overwrite every field it shows.
    val view = convertView ?: createItemView(parent)
    bindItemView(view.context, view, getItem(position))
    return view
  }

}
