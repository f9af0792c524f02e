package com.ll100.leaf.client

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Response

class ApiClient(val client: OkHttpClient, val baseUrl: String, val userAgent: String) {
  val interceptors = mutableListOf<ResponseExecutor>()

  /**
   * The User-Agent header must be set before buildRequest, or the built request would not carry
   * it.
   */
  private fun send(baseRequest: BaseRequest): Observable<Response> {
    return Observable.fromCallable {
        baseRequest.setHeader("User-Agent", userAgent)
        val req = baseRequest.buildRequest(baseUrl)
        client.newCall(req).execute()
      }
      .subscribeOn(Schedulers.io())
      .take(1L)
  }

  fun <T> execute(request: ApiRequest<out T>): Observable<T> {
    // Each interceptor wraps the next step, so the first interceptor in the list runs outermost.
    val final = interceptors.reversed().fold<ResponseExecutor, (BaseRequest) -> Observable<Response>>({ send(it) }) { next, interceptor ->
      { interceptor.execute(it, next) }
    }

    // The response from the whole interceptor chain is handed to the request's own
    // parseResponse.
    return final(request).map { request.parseResponse(it) }
  }
}
