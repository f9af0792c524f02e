/*
 * Scope callback that removes the user from Sentry's current scope.
 */
package com.ll100.leaf.push

import io.sentry.Scope
import io.sentry.ScopeCallback

object SentryUserClearer : ScopeCallback {
  override fun run(scope: Scope) {
    scope.user = null
  }
}
