/*
 * Error consumer for countdown streams that ignores every error it gets.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.functions.Consumer

object CountdownErrorHandler : Consumer<Throwable> {
  override fun accept(t: Throwable?) {
    // do nothing
  }
}
