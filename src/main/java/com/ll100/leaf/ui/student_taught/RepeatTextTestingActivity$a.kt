/*
 * RxJava Consumer that discards every Boolean, so only the error handler matters.
 */
package com.ll100.leaf.ui.student_taught

import io.reactivex.functions.Consumer

internal object IgnoreBooleanConsumer : Consumer<Boolean> {
  override fun accept(value: Boolean) {}
}
