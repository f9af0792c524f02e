/*
 * Emits true and then completes the wrapped emitter on the first value it receives, whatever that
 * value is.
 */
package com.ll100.leaf.ui.student_taught

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class CompleteOnSignalConsumer(private val emitter: ObservableEmitter<Boolean>) : Consumer<Any> {
  override fun accept(value: Any) {
    emitter.onNext(true)
    emitter.onComplete()
  }
}
