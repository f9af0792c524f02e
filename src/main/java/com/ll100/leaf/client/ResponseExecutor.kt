/*
 * Lets callers wrap the block that turns a request into a response stream.
 */
package com.ll100.leaf.client

import io.reactivex.Observable
import okhttp3.Response

interface ResponseExecutor {
  fun execute(request: BaseRequest, block: (BaseRequest) -> Observable<Response>): Observable<Response>
}
