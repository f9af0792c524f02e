/*
 * Splits count items into fixed-size pages, each with its own PageLoader, and routes a position to
 * the page holding it. createPagers must run before load, since load indexes into pagers.
 */
package com.ll100.leaf.base

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

class Pager<T> constructor(pageSize: Int, private var count: Int) {
  private var pagers: MutableList<PageLoader<T>> = ArrayList()
  private var pageSize: Int = 50

  init {
    this.pageSize = pageSize
  }

  fun load(position: Int, delay: Long, callback: (T) -> Unit) {
    val page = pageOf(position)
    // Example: pageSize 50, position 120 gives page 3 and page offset 100, so index 20 within that
    // page.
    val offset = position - offsetOf(page)
    pagers[page - 1].request(offset, delay, callback)
  }

  fun getCount(): Int {
    if (count <= 0) {
      return 0
    } else {
      return count
    }
  }

  val pageCount: Int
    get() {
      if (isEmpty) {
        // An empty list still reports one page, so createPagers builds one loader.
        return 1
      }
      if (getCount() % pageSize == 0) {
        return getCount() / pageSize
      } else {
        return getCount() / pageSize + 1
      }
    }

  // pages are numbered from 1
  fun pageOf(index: Int): Int {
    return index / pageSize + 1
  }

  fun offsetOf(page: Int): Int {
    return (page - 1) * pageSize
  }

  val isEmpty: Boolean
    get() {
      return (getCount() === 0)
    }

  fun createPagers(loader: BiFunction<Int, Int, Observable<ArrayList<T>>>) {
    for (i in 1..pageCount) {
      val offset = offsetOf(i)
      pagers.add(PageLoader(offset, pageSize, loader))
    }
  }
}
