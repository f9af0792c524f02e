/*
 * Adds the stored account revision as a header to marked API requests. When the server answers
 * that the revision is outdated, it refreshes the account once and replays the request. execute
 * hands each response to RetryOnOutdated. On an outdated answer that calls loadAccount, which
 * shares one refresh observable under a lock. RetryAfterRefresh then flags the request and runs
 * execute again. refreshAccount writes the fresh account into the session, so the replay carries
 * the new revision.
 */
package com.ll100.leaf.base

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.BaseRequest
import com.ll100.leaf.client.ClientRequestException
import com.ll100.leaf.client.RequestMarker
import com.ll100.leaf.client.ResponseExecutor
import com.ll100.leaf.model.User2
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.Response
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AccountRevisionInterceptor(
  private val client: ApiClient,
  val session: AccountSession
) : ResponseExecutor {
  /**
   * Guards cachedAccount, which holds the refresh currently in flight and is null when none is
   * running.
   */
  private val lock = ReentrantLock()
  private var cachedAccount: Observable<User2>? = null

  // Sends the known account revision and retries once after a refresh when the server reports it outdated.
  override fun execute(
    request: BaseRequest,
    chain: (BaseRequest) -> Observable<Response>
  ): Observable<Response> {
    // Requests without RequestMarker pass through unchanged. AccountRequest is also skipped, so
    // the refresh request built by refreshAccount never re-enters this retry logic.
    if (request !is RequestMarker) {
      return chain(request)
    }
    if (request is AccountRequest) {
      return chain(request)
    }

    val revision = session.accountStore.get()?.revision
    if (revision != null) {
      request.setHeader("X-ACCOUNT-REVISION", revision)
    }

    return chain(request).flatMap(RetryOnOutdated(request, chain))
  }

  fun clearCachedAccount() {
    lock.withLock {
      cachedAccount = null
    }
  }

  // Shares one running account refresh between all requests that need it.
  fun loadAccount(): Observable<User2> {
    // Holding the lock makes check-and-create atomic, so concurrent outdated responses subscribe
    // to the same refresh. take(1) ends it after the first account. doOnTerminate resets the cache
    // so a later outdated answer starts a new refresh. replay(1).autoConnect() starts the request
    // on the first subscriber and hands the account to late ones.
    lock.withLock {
      val account = cachedAccount

      if (account == null) {
        val newAccount = refreshAccount()
          .subscribeOn(Schedulers.io())
          .take(1L)
          .doOnTerminate(Action { clearCachedAccount() })
          .replay(1)
          .autoConnect()

        cachedAccount = newAccount
        return newAccount
      } else {
        return account
      }
    }
  }

  fun isAccountRevisionOutdated(response: Response): Boolean {
    // Only a 406 whose content type contains "json" is parsed. The result is true only when the
    // body's "error" field is exactly account_outdated, and malformed JSON gives false.
    if (response.code() == 406 && response.header("content-type")?.contains("json") == true) {
      return try {
        val errorMessage = Gson().fromJson(response.body()?.string(), JsonObject::class.java)
        val error: JsonElement = errorMessage.get("error")
        (error.asString == "account_outdated")
      } catch (e: JsonParseException) {
        false
      }
    }

    return false
  }

  fun refreshAccount(): Observable<User2> {

    val request = AccountRequest().apply {
      setAccountPath()
    }

    return client.execute(request)
      .observeOn(AndroidSchedulers.mainThread())
      .doOnNext { a -> session.updateAccount(a) }
  }

  private inner class RetryOnOutdated(
    private val request: BaseRequest,
    private val chain: (BaseRequest) -> Observable<Response>
  ) : Function<Response, ObservableSource<out Response>> {
    override fun apply(response: Response): ObservableSource<out Response> {
      if (isAccountRevisionOutdated(response)) {
        // The flag set by RetryAfterRefresh limits each request to one refresh. A second outdated
        // answer for the same request becomes a ClientRequestException carrying its endpoint.
        if (request.extras.get("account_revision_invoked") != null) {
          return Observable.error(
            ClientRequestException("用户数据过期，请重试，如多次失败，请重新登陆. 错误信息: ${request.endpoint}")
          )
        }

        return loadAccount().flatMap(RetryAfterRefresh(this))
      } else {
        return Observable.just(response)
      }
    }

    private inner class RetryAfterRefresh(private val outer: RetryOnOutdated) : Function<User2, ObservableSource<out Response>> {
      override fun apply(account: User2): ObservableSource<out Response> {
        // The flag is set before the replay. execute then reads the revision again from the
        // session that refreshAccount just updated.
        outer.request.extras.put("account_revision_invoked", true)
        return execute(outer.request, outer.chain)
      }
    }
  }
}
