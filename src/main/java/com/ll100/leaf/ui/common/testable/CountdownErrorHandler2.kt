/*
 * A second error consumer, used by RecordingPage, that ignores every error.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.functions.Consumer

object CountdownErrorHandler2 : Consumer<Throwable> {
  override fun accept(t: Throwable?) {
    // do nothing
  }
}
