/*
 * Turns a 100 ms tick index into remaining seconds, so tick 5 from 3.0 gives 2.5.
 */
package com.ll100.leaf.utils

import io.reactivex.functions.Function

internal class ProgressMapper(private val start: Double) : Function<Long, Double> {
  override fun apply(times: Long) = start - (times.toDouble() / 10)
}
