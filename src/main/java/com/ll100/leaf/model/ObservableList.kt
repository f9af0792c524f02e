/*
 * A list that passes each added non-null item to its listeners first and then stores it.
 */
package com.ll100.leaf.model

open class ObservableList<T> {
  val listeners = EventSource<T>()
  lateinit var id: KeyedIndex<Long, T>
  val items = ArrayList<T>()

  /**
   * Runs at construction, so a subclass must override initialize, because the base version throws.
   */
  init {
    initialize()
  }

  /**
   * Null items are dropped. Listeners see an item before it appears in items.
   */
  fun add(o: T?) {
    if (o == null) {
      return
    }
    listeners.dispatch(o)
    items.add(o)
  }

  fun addAll(data: List<T>) {
    data.forEach {
      add(it)
    }
  }
  open fun initialize() {
    throw NullPointerException()
  }
}
