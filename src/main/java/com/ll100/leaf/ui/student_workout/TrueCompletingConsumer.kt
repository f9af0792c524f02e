/*
 * Turns any emitted value into a single true followed by completion, whatever that value was.
 */
package com.ll100.leaf.ui.student_workout

import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

internal class TrueCompletingConsumer(private val emitter: ObservableEmitter<Boolean>) : Consumer<Any> {
  override fun accept(t: Any?) {
    emitter.onNext(true)
    emitter.onComplete()
  }
}
