/*
 * Builds the DELETE that removes the account's phone number. Unlike StudentshipDeleteRequest, it
 * sends a request body, which holds the SMS confirmation answer.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.User2
import okhttp3.Request

class PhoneDeleteRequest: ApiRequest<User2>(), RequestMarker {
  fun setSmsConfirmationAnswer(sms: String): PhoneDeleteRequest {
    addFormField("sms_confirmation_answer", sms)
    return this
  }

  fun setPath(): PhoneDeleteRequest {
    this.endpoint = "/v3/account/phone"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).delete(buildRequestBody()).build()
  }
}
