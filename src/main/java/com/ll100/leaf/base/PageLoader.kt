/*
 * Loads one page of items once and hands single items to callbacks registered by index. request
 * registers a callback and starts the load; callbacks run when data arrives or when a delay timer
 * dispatches again, and each is dropped once dispatched, even if its index is past the page.
 */
package com.ll100.leaf.base

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import java.util.Collections
import java.util.concurrent.TimeUnit

class PageLoader<T>(private val offset: Int, private val limit: Int, private val dataLoader: BiFunction<Int, Int, Observable<ArrayList<T>>>) {
  private var loading: Boolean = false
  private var data: List<T>? = null
  /**
   * Keyed by callback, so registering the same lambda again replaces its index instead of queuing
   * both.
   */
  private var callbacks: MutableMap<(T) -> Unit, Int> = Collections.synchronizedMap(HashMap<(T) -> Unit, Int>())

  private fun dispatchCallbacks() {
    if (!hasData()) {
      return
    }

    // Swapping in a new map first means callbacks registered during dispatch wait for the next
    // round instead of being cleared.
    val oldCallbacks = callbacks
    callbacks = Collections.synchronizedMap(HashMap<(T) -> Unit, Int>())
    for (entry in oldCallbacks) {
      val (callback, index) = entry
      data!!.getOrNull(index)?.let {
        callback.invoke(it)
      }
    }
    oldCallbacks.clear()
  }

  fun load() {
    if (hasData()) {
      return
    }
    if (loading) {
      return
    }
    loading = true
    // On error loading is reset, so a later request loads the page again.
    dataLoader.apply(offset, limit)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ data ->
        setData(data)
      }, { it ->
        loading = false
      })
  }

  fun hasData(): Boolean {
    return data != null
  }

  fun setData(data: List<T>) {
    loading = false
    this.data = data
    dispatchCallbacks()
  }

  fun request(index: Int, delay: Long, callback: (T) -> Unit) {
    callbacks[callback] = index
    load()

    // retry the callbacks after the delay in case the data is already there
    Observable.timer(delay, TimeUnit.MILLISECONDS)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        dispatchCallbacks()
      }) { it -> }
  }
}
