/*
 * Stop condition for countdowns: it is true once the remaining time is zero or below.
 */
package com.ll100.leaf.utils

import io.reactivex.functions.Predicate

internal object FinishedPredicate : Predicate<Double> {
  override fun test(it: Double) = it <= 0
}
