package com.ll100.leaf.push

import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.base.ThemeStore
import com.ll100.leaf.model.Account

class ThemeAccountListener: AccountListener {

    lateinit var theme: ThemeStore

    override fun onAccountSwitched(newAccount: Account, oldAccount: Account?) {
    }

    override fun onAccountLoaded(account: Account) {
        if (account.isTeacher) {
            theme.saveTheme("teacher")
        } else {
            theme.saveTheme(null)
        }
    }

    override fun onAccountCleared() {
    }
}
