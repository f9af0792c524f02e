/*
 * Stores a theme name when an account loads: "teacher" for teacher accounts, null otherwise.
 * Switching or clearing an account leaves the stored theme unchanged.
 */
package com.ll100.leaf.push

import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.base.ThemeStore
import com.ll100.leaf.model.User2

class ThemeAccountListener: AccountListener {

    lateinit var theme: ThemeStore

    override fun onAccountSwitched(newAccount: User2, oldAccount: User2?) {
    }

    override fun onAccountLoaded(account: User2) {
        if (account.isTeacher) {
            theme.saveTheme("teacher")
        } else {
            theme.saveTheme(null)
        }
    }

    override fun onAccountCleared() {
    }
}
