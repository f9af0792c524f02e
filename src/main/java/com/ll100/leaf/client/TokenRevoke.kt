/*
 * Revokes the access token at /oauth/revoke. Both the error handler and the success parser clear
 * the stored token and return OK. setTokenHolder must run first, because it sets the endpoint and
 * the lateinit holder that the other methods read.
 */
package com.ll100.leaf.client

import okhttp3.Request
import okhttp3.Response

class TokenRevoke : ApiRequest<String>(), RequestMarker {

  lateinit var tokenHolder: TokenClient

  fun putTokenParam() {
    addFormField("token", tokenHolder.getToken().accessToken)
  }

  fun setTokenHolder(tokenHolder: TokenClient): TokenRevoke {
    endpoint = "/oauth/revoke"
    this.tokenHolder = tokenHolder
    return this
  }

  override fun handleErrorResponse(response: Response): String {
    tokenHolder.clearToken()
    return "OK"
  }

  override fun parseSuccessBody(response: Response): String {
    response.body()?.close()
    tokenHolder.clearToken()
    return "OK"
  }

  override fun buildRequest(baseUrl: String): Request {
    tokenHolder.getToken()
    val request = buildRequestBuilder(baseUrl)
      .post(buildRequestBody())
      .build()
    return request
  }
}
