/*
 * Exchanges a perishable token, placed in the path, for a Session by POST; setEndpoint and
 * putPerishableToken return this so calls can be chained.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Session
import okhttp3.Request
import okhttp3.Response

class PersonationAccessTokenRequest : ApiRequest<Session>(), ClientMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

  fun setEndpoint(): PersonationAccessTokenRequest {
    endpoint = "/v2/personations/{perishable_token}/access_token"
    return this
  }

  override fun handleErrorResponse(response: Response): Session {
    when {
      // A 404 is turned into a ClientRequestException with a fixed message.
      404 == response.code() -> throw ClientRequestException("二维码无效")
      else -> {
        // Every other status goes to the inherited handler, and the NullPointerException after it
        // means this override never returns a Session normally.
        super.handleErrorResponse(response)
        throw NullPointerException()
      }
    }
  }

  fun putPerishableToken(perishableToken: String): PersonationAccessTokenRequest {
    interpolations["perishable_token"] = perishableToken
    return this
  }
}
