/*
 * Scope callback that replaces Sentry's current user with one that carries only the account's
 * userId as a string.
 */
package com.ll100.leaf.push

import com.ll100.leaf.model.User2
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.protocol.User

class SentryAccountSetter(private val account: User2) : ScopeCallback {
  override fun run(scope: Scope) {
    val user = User()
    user.id = account.userId.toString()
    scope.user = user
  }
}
