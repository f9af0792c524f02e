/*
 * Ignores every Boolean it receives, so a subscriber need only supply its error handler.
 */
package com.ll100.leaf.ui.student_workout

import io.reactivex.functions.Consumer

internal object NoopBooleanConsumer : Consumer<Boolean> {
  override fun accept(t: Boolean?) {
  }
}
