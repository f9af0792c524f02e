/*
 * Base activity that reads the signed-in account from the session's account store and checks its
 * role. The teacher and student getters both go through getCurrentAccount. Each throws
 * AccountInvalidException when the account is missing or has the wrong role. It also applies a
 * stored theme resource when window flags are set up.
 */
package com.ll100.leaf.base

import android.content.Intent
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.User2

abstract class AuthenticatedActivity : BaseActivity() {

  override fun setupWindowFlags() {
    // 在 Activity 自身主题之上应用保存的主题
    super.setupWindowFlags()
    // setTheme is called only when a theme resource is returned; otherwise the activity keeps its
    // own theme.
    preferenceStore.getThemeRes()?.let { setTheme(it) }
  }

  fun getCurrentAccount(): User2 {
    // The stored value is cast to a nullable User2, so an empty store reaches the throw below.
    val account = session.accountStore.get() as User2?
    if (account == null) {
      throw AccountInvalidException("程序初始化失败, 请重新登录!")
    }
    return account
  }

  fun getTeacherAccount(): User2 {
    val account: User2 = getCurrentAccount()
    if (!account.isTeacher) {
      throw AccountInvalidException("程序初始化失败, 请重新登录!")
    }
    return account
  }

  @Throws(AccountInvalidException::class)
  fun getStudentAccount(): User2 {
    val account: User2 = getCurrentAccount()
    if (!account.isStudent) {
      throw AccountInvalidException("程序初始化失败, 请重新登录!")
    }
    return account
  }

  protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
  }

}
