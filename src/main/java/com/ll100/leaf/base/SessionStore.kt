/*
 * Persists the token client's Session as JSON in SharedPreferences under a single key and restores
 * it lazily. The first runIfPresent call loads the stored session into setToken before the base
 * class handles the runnable. Token changes are written back, and clearToken removes the entry.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import androidx.core.content.edit
import com.ll100.leaf.client.TokenClient
import com.ll100.leaf.model.Session
import com.ll100.leaf.utils.GsonHelper

class SessionStore(private val preferences: SharedPreferences): TokenClient() {

  private var sessionLoaded = false

  override fun runIfPresent(runnable: Runnable?) {
    if (!sessionLoaded) {
      loadSession()
      sessionLoaded = true
    }
    super.runIfPresent(runnable)
  }

  override fun clearToken() {
    preferences.edit {
      remove(tokenKey)
    }
  }

  override fun onTokenChanged(session: Session) {
    preferences.edit {
      putString(tokenKey, GsonHelper.toJsonWithType(session, Session::class.java))
    }
  }

  fun loadSession() {
    val sessionJson = preferences.getString(tokenKey, "")
    // Only a non-empty stored string is parsed. A missing entry means setToken is not called.
    if (sessionJson?.isNotEmpty() == true) {
      setToken(GsonHelper.fromJson2(sessionJson, Session::class.java) as Session)
    }
  }

  companion object {
    private const val tokenKey = "session_access_token"
  }

}
