/*
 * RxJava Consumer that discards every Int, leaving only the error and completion handlers to act.
 */
package com.ll100.leaf.ui.student_taught

import io.reactivex.functions.Consumer

internal object IgnoreIntegerConsumer : Consumer<Int> {
  override fun accept(value: Int) {}
}
