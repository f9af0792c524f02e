/*
 * Before-send hook that returns each event as given, so no event is dropped or changed.
 */
package com.ll100.leaf.push

import io.sentry.SentryEvent
import io.sentry.SentryOptions

object SentryPassThroughBeforeSend : SentryOptions.BeforeSendCallback {
  override fun execute(event: SentryEvent, hint: Any?): SentryEvent {
    return event
  }
}
