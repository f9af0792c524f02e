/*
 * Callbacks for when an account is loaded, switched from an optional previous one, or cleared.
 */
package com.ll100.leaf.base

import com.ll100.leaf.model.User2

interface AccountListener {
  fun onAccountLoaded(account: User2)
  fun onAccountSwitched(newAccount: User2, oldAccount: User2?)
  fun onAccountCleared()
}
