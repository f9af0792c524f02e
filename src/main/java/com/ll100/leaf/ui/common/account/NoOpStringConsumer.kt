/*
 * Accepts any String value and discards it, for subscriptions whose emitted items are not used.
 */
package com.ll100.leaf.ui.common.account

import io.reactivex.functions.Consumer

internal object NoOpStringConsumer : Consumer<String> {
  override fun accept(value: String) = Unit
}
