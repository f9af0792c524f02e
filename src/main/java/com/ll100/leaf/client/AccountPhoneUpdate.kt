/*
 * Builds a PATCH that changes the account phone and expects a User2. The id, the SMS answer and
 * the new phone go as form fields, and each setter returns this so that calls can be chained.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.User2
import okhttp3.Request

class AccountPhoneUpdate : ApiRequest<User2>(), RequestMarker {

  fun setId(id: String): AccountPhoneUpdate {
    addFormField("id", id)
    return this
  }

  fun setSmsConfirmationAnswer(smsConfirmationAnswer: String): AccountPhoneUpdate {
    addFormField("sms_confirmation_answer", smsConfirmationAnswer)
    return this
  }

  fun setUnconfirmedPhone(phone: String): AccountPhoneUpdate {
    addFormField("unconfirmed_phone", phone)
    return this
  }

  fun usePathPhone(): AccountPhoneUpdate {
    endpoint = "/v3/account/phone"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    // The PATCH carries the form fields gathered by the setters.
    val request = buildRequestBuilder(baseUrl)
      .patch(buildRequestBody())
      .build()
    return request
  }
}
