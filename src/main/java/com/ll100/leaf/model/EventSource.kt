/*
 * Sends each dispatched value to every KeyedIndex created through subscribe, in the order they
 * subscribed.
 */
package com.ll100.leaf.model

class EventSource<T> {
  private val observers: MutableList<KeyedIndex<*, T>> = mutableListOf()

  fun dispatch(o: T) {
    observers.forEach { it.add(o) }
  }

  /**
   * The returned index is kept, so it receives every later dispatch.
   */
  fun <K> subscribe(action: (T) -> K): KeyedIndex<K, T> {
    val result = KeyedIndex(action)
    observers.add(result)
    return result
  }

}
