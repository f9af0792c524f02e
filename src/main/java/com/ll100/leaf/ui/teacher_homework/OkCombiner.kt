/*
 * Zip combiner that ignores both inputs and returns "OK" once both have emitted.
 */
package com.ll100.leaf.ui.teacher_homework

import com.ll100.leaf.utils.PlayerEvent
import io.reactivex.functions.BiFunction

object OkCombiner : BiFunction<String, PlayerEvent, Any> {
  override fun apply(t1: String, t2: PlayerEvent): String = "OK"
}
