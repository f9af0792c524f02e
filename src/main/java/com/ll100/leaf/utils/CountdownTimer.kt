/*
 * Builds Rx countdown streams whose values are delivered on the Android main thread.
 * startCountdown turns 100 ms ticks into fractional remaining seconds through ProgressMapper and
 * stops at FinishedPredicate. startInterval turns periodic ticks into whole seconds through
 * SecondsMapper and stops at ZeroPredicate.
 */
package com.ll100.leaf.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

object CountdownTimer {

  fun startCountdownSeconds(seconds: Int): Observable<Double> {
    return startCountdown(seconds.toDouble())
  }

  // Emits the remaining seconds every 100 ms until it reaches zero
  fun startCountdown(seconds: Double): Observable<Double> {
    // The first tick comes after 100 ms with index 0, so 3.0 gives 3.0, 2.9, … 0.0, and takeUntil
    // emits that last value before completing. A start of 0.25 ends on a negative value, -0.05.
    return Observable.interval(100, TimeUnit.MILLISECONDS)
      .map(ProgressMapper(seconds))
      .takeUntil(FinishedPredicate)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
  }

  fun startInterval(seconds: Double, duration: Long = 1000): Observable<Int> {
    // There is no initial delay, so the start value emits at once. With 2.5 seconds and the 1000
    // ms default it emits 2, 1, 0, each value truncated.
    return Observable.interval(0, duration, TimeUnit.MILLISECONDS)
      .map(SecondsMapper(seconds))
      .takeUntil(ZeroPredicate)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
  }

  /**
   * Checks only for java.util.concurrent.CancellationException.
   */
  fun isCancellation(error: Throwable): Boolean {
    return error is CancellationException
  }
}
