/*
 * Ignores every Int it receives, so a subscriber need only supply its error and completion
 * handlers.
 */
package com.ll100.leaf.ui.student_workout

import io.reactivex.functions.Consumer

internal object NoopIntegerConsumer : Consumer<Int> {
  override fun accept(t: Int?) {
  }
}
