/*
 * Adds the stored Authorization header to RequestMarker requests and, through
 * RefreshRetryFunction, refreshes the token when a response shows it expired. Concurrent refreshes
 * are merged: refreshToken hands out one shared Observable kept in refreshCall under a lock. That
 * Observable is cleared when the refresh ends or fails, so a later expiry starts a new call.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.model.Session
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import okhttp3.Response

class TokenRefreshInterceptor(val tokenHolder: TokenClient, private val client: ApiClient) : ResponseExecutor {
	/**
	 * The in-flight refresh shared by all callers; null means none is running. Read and written
	 * only while holding lock.
	 */
	private var refreshCall: Observable<Session>? = null

	private val lock = ReentrantLock()

	override fun execute(request: BaseRequest, chain: (BaseRequest) -> Observable<Response>): Observable<Response> {
		// Requests without RequestMarker get no token and no expiry retry.
		if (request !is RequestMarker) {
			return chain.invoke(request)
		}

		val m = tokenHolder.getToken()
		// When no access token is held, the request goes out without an Authorization header.
		if (m.accessToken !== null) {
			request.setHeader("Authorization", m.httpAuthorizationHeader())
		}
		return chain.invoke(request).flatMap(RefreshRetryFunction(this, request, chain))
	}

	@Throws(IOException::class)
	fun isTokenExpired(response: Response): Boolean {
		// Expired means a 401, or a 400 with a JSON content type whose error field is
		// invalid_grant, e.g. {"error":"invalid_grant"}; a body that fails to parse counts as not
		// expired.
		return response.code() == 401 || (response.code() == 400 && (response.header("content-type")?.contains("json") ?: false) && try {
			val error = Gson().fromJson(response.body()?.string(), JsonObject::class.java)?.get("error")?.asString
			"invalid_grant" == error
		} catch (e: JsonParseException) {
			false
		})
	}

	fun clearRefreshCall() {
		lock.withLock {
			refreshCall = null
		}
	}

	/**
	 * The first caller builds a RefreshTokenRequest from the current token and saves the returned
	 * Session in tokenHolder. take(1).replay(1).refCount() lets every caller share that one
	 * network call and receive the same Session.
	 */
	fun refreshToken(): Observable<Session> {
		return lock.withLock {
			val ref = this@TokenRefreshInterceptor.refreshCall
			if (ref == null) {
				val request = RefreshTokenRequest().apply {
					setPath()
					setToken(this@TokenRefreshInterceptor.tokenHolder.getToken())
				}
				this@TokenRefreshInterceptor.client.execute(request)
					.doOnNext { m ->
						this@TokenRefreshInterceptor.tokenHolder.updateToken(m)
					}
					.doOnError {
						// Clearing on error and on termination drops the cached Observable, so it
						// is never replayed to a later expiry.
						this@TokenRefreshInterceptor.clearRefreshCall()
					}
					.doOnTerminate {
						this@TokenRefreshInterceptor.clearRefreshCall()
					}
					.subscribeOn(Schedulers.io())
					.take(1)
					.replay(1)
					.refCount().also {
						// Stored before the lock is released, so a concurrent caller gets this
						// Observable instead of building a second request.
						this.refreshCall = it
					}
			} else {
				ref
			}
		}
	}
}
