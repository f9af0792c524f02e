/*
 * Confirms a password reset by POSTing the phone and the SMS answer as form fields, and reads back
 * a PasswordReset.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PasswordReset
import okhttp3.Request

class ForgetPasswordConfirmRequest : ApiRequest<PasswordReset>(), ClientMarker {
  fun setEndpoint() {
    endpoint = "/v3/forget_passwords/confirm"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

  fun putPhone(phone: String) {
    // The phone is sent under unconfirmed_phone, not under phone as in the SMS confirmation
    // requests.
    addFormField("unconfirmed_phone", phone)
  }

  fun putSmsConfirmationAnswer(smsConfirmationAnswer: String) {
    addFormField("sms_confirmation_answer", smsConfirmationAnswer)
  }
}
