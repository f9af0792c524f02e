/*
 * Configures Sentry at startup by installing a before-send hook that passes every event through
 * unchanged.
 */
package com.ll100.leaf.push

import io.sentry.Sentry
import io.sentry.android.core.SentryAndroidOptions

object SentryOptionsConfigurer : Sentry.OptionsConfiguration<SentryAndroidOptions> {
  override fun configure(options: SentryAndroidOptions) {
      options.setBeforeSend(SentryPassThroughBeforeSend)
  }
}
