/*
 * Callback that receives a span of time, in seconds, from ForegroundTimeTracker.
 */
package com.ll100.leaf.push

interface DurationListener {
  fun onForegroundDuration(duration: Double)
}
