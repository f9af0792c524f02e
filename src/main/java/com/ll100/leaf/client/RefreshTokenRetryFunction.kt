/*
 * Once a refresh emits a Session, flags the original request and re-runs it through the
 * interceptor, which reads the updated token from tokenHolder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Session
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import okhttp3.Response

internal class RefreshTokenRetryFunction(private val retry: RefreshRetryFunction) : Function<Session, ObservableSource<out Response>> {
	override fun apply(session: Session): ObservableSource<out Response> {
		retry.request.extras["refresh_token_invoked"] = true

		return retry.interceptor.execute(retry.request, retry.chain)
	}
}
