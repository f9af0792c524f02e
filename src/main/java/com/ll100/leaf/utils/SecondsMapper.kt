/*
 * Turns a tick index into whole remaining seconds by truncation, so tick 1 from 2.5 gives 1.
 */
package com.ll100.leaf.utils

import io.reactivex.functions.Function

internal class SecondsMapper(private val start: Double) : Function<Long, Int> {
  override fun apply(times: Long) = (start - times).toInt()
}
