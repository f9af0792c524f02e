/*
 * POSTs phone and type form fields, plus optional captcha headers, to the SMS confirmation
 * endpoint and reads back a SessionToken; every setter returns this so calls can be chained.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SessionToken
import okhttp3.Request

class SmsConfirmationChainRequest : ApiRequest<SessionToken>(), RequestMarker {
  fun setEndpoint(): SmsConfirmationChainRequest {
    endpoint = "/v3/sms_confirmations"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

  fun putPhone(phone: String): SmsConfirmationChainRequest {
    addFormField("phone", phone)
    return this
  }

  fun putType(type: String): SmsConfirmationChainRequest {
    addFormField("type", type)
    return this
  }

  /**
   * The headers are set only when the key is non-empty: putCaptcha(null, "x") sets nothing, while
   * putCaptcha("k", null) sends an empty Captcha-Value.
   */
  fun putCaptcha(captchaKey: String?, captchaValue: String?): SmsConfirmationChainRequest {
    if (captchaKey != null && captchaKey.isNotEmpty()) {
      setHeader("Captcha-Key", captchaKey)
      setHeader("Captcha-Value", captchaValue ?: "")
    }
    return this
  }
}
