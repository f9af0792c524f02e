/*
 * Accepts any Throwable and does nothing with it, so a subscription can ignore errors it already
 * handles elsewhere.
 */
package com.ll100.leaf.ui.common.account

import io.reactivex.functions.Consumer

internal object NoOpErrorConsumer : Consumer<Throwable> {
  override fun accept(error: Throwable) = Unit
}
