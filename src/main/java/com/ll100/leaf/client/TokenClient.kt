/*
 * Holds the current Session and notifies a hook when it changes. updateToken both stores the
 * session and calls onTokenChanged, while the protected setToken only stores it. onTokenChanged
 * and clearToken do nothing here, and subclasses can override them.
 */
package com.ll100.leaf.client

open class TokenClient {

    private var token: com.ll100.leaf.model.Session? = null

    fun getToken(): com.ll100.leaf.model.Session {
        // When no session is stored, a fresh empty Session is returned each time and is not kept.
        return if (token != null) token!! else com.ll100.leaf.model.Session()
    }

    open fun runIfPresent(runnable: java.lang.Runnable?) {
        if (runnable != null) {
            runnable.run();
        }
    }

    fun updateToken(token: com.ll100.leaf.model.Session) {
        this.token = token
        // The hook runs after the field is set, so an override that calls getToken sees the new
        // session.
        onTokenChanged(token)
    }

    protected open fun onTokenChanged(token: com.ll100.leaf.model.Session) {
    }

    protected fun setToken(token: com.ll100.leaf.model.Session?) {
        this.token = token
    }

    open fun clearToken() {
    }
}
