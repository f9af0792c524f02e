/*
 * Runs on each response of a request handled by TokenRefreshInterceptor and decides whether to
 * refresh the token and retry. Responses that are not expired pass through. An expired one fails
 * if this request was already retried, passes through when no refresh token is held, and otherwise
 * triggers a refresh and re-executes the request.
 */
package com.ll100.leaf.client

import io.reactivex.ObservableSource
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.io.IOException
import okhttp3.Response

internal class RefreshRetryFunction(
		val interceptor: TokenRefreshInterceptor,
		val request: BaseRequest,
		val chain: (BaseRequest) -> Observable<Response>) : Function<Response, ObservableSource<out Response>> {
  @Throws(IOException::class)
  override fun apply(response: Response): ObservableSource<out Response> {
    return if (interceptor.isTokenExpired(response)) {
		// a request that already went through a token refresh is not retried again
		if (request.extras["refresh_token_invoked"] !== null) {
			Observable.error(ClientRequestException("用户凭证过期，请重试，如多次失败，请重新登陆. 错误信息: ${request.endpoint}"))
		} else if (interceptor.tokenHolder.getToken().refreshToken?.isEmpty() != false) {
			Observable.just(response)
		} else {
			interceptor.refreshToken().flatMap(RefreshTokenRetryFunction(this))
		}
	} else {
		Observable.just(response)
	}
  }
}
