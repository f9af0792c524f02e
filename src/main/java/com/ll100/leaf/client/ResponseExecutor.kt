package com.ll100.leaf.client

import e.a.g_2
import okhttp3.Response

/**
 * Wraps the sending of a request; an implementation receives the request and the function that
 * actually performs it, and returns what that yields.
 */
interface ResponseExecutor {
  fun execute(request: BaseRequest, block: (BaseRequest) -> g_2<Response>): g_2<Response>
}
