/*
 * POSTs phone and type form fields, plus optional captcha headers, to the SMS confirmation
 * endpoint for a SessionToken; its setters return Unit, and it carries ClientMarker rather than
 * RequestMarker.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SessionToken
import okhttp3.Request

class SmsConfirmationRequest : ApiRequest<SessionToken>(), ClientMarker {
  fun setEndpoint() {
    endpoint = "/v3/sms_confirmations"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

  fun putPhone(phone: String) {
    addFormField("phone", phone)
  }

  fun putType(type: String) {
    addFormField("type", type)
  }

  /**
   * A null or empty key leaves both captcha headers unset; when a key is given, a null value is
   * sent as an empty string.
   */
  fun putCaptcha(captchaKey: String?, captchaValue: String?) {
    if (captchaKey != null && captchaKey.isNotEmpty()) {
      setHeader("Captcha-Key", captchaKey)
      setHeader("Captcha-Value", captchaValue ?: "")
    }
  }
}
