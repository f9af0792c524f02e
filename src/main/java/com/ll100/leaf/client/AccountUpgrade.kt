/*
 * Builds a chainable PATCH to the account upgrade endpoint. It carries the SMS confirmation answer
 * as a form field and expects a Session as the result.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Session
import okhttp3.Request

class AccountUpgrade : ApiRequest<Session>(), RequestMarker {

  fun setSmsConfirmationAnswer(smsConfirmationAnswer: String): AccountUpgrade {
    addFormField("sms_confirmation_answer", smsConfirmationAnswer)
    return this
  }

  fun usePathUpgrade(): AccountUpgrade {
    endpoint = "/v3/account/upgrade"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .patch(buildRequestBody())
      .build()
    return request
  }
}
