package com.ll100.leaf.client

import e.a.g_2
import e.a.w.a
import okhttp3.OkHttpClient
import okhttp3.Response

class ApiClient(val client: OkHttpClient, val baseUrl: String, val userAgent: String) {
  val interceptors = mutableListOf<ResponseExecutor>()

  /**
   * The User-Agent header must be set before buildRequest, or the built request would not carry
   * it.
   */
  private fun send(baseRequest: BaseRequest): g_2<Response> {
    return g_2.M {
        baseRequest.setHeader("User-Agent", userAgent)
        val req = baseRequest.buildRequest(baseUrl)
        client.newCall(req).execute()
      }
      .m0(a.b())
      .n0(1L)
  }

  fun <T> execute2(request: ApiRequest<out T>): g_2<T> {
    // Each interceptor wraps the next step, so the first interceptor in the list runs outermost.
    val final = interceptors.reversed().fold<ResponseExecutor, (BaseRequest) -> g_2<Response>>({ send(it) }) { next, interceptor ->
      { interceptor.execute(it, next) }
    }

    // The response from the whole interceptor chain is handed to the request's own
    // processResponse.
    return final(request).S { request.processResponse(it) }
  }
}
