/*
 * Rx error handler that drops any Throwable and replaces the stream with one fixed value.
 */
package com.ll100.leaf.utils

import io.reactivex.Observable
import io.reactivex.functions.Function

internal class FallbackOnError<T>(private val value: T) : Function<Throwable, Observable<T>> {
  override fun apply(it: Throwable): Observable<T> {
    return Observable.just(value)
  }
}
