/*
 * Keeps Sentry's scope user in step with the signed-in account: a switch or a load sets the user
 * to the account's userId, and a clear sets it to null. init starts Sentry with the pass-through
 * hook.
 */
package com.ll100.leaf.push

import android.content.Context
import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.model.User2
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid

class SentryReporter : AccountListener {

  override fun onAccountSwitched(newAccount: User2, previousAccount: User2?) {
    Sentry.configureScope(SentryAccountSetter(newAccount))
  }

  override fun onAccountLoaded(account: User2) {
    Sentry.configureScope(SentryUserSetter(account))
  }

  override fun onAccountCleared() {
    Sentry.configureScope(SentryUserClearer)
  }

  fun init(context: Context) {
    SentryAndroid.init(context, SentryOptionsConfigurer)
  }
}
