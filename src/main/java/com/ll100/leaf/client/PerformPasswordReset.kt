package com.ll100.leaf.client

import okhttp3.Request
import okhttp3.Response

class PerformPasswordReset : ApiRequest<String>(), RequestMarker {
  
fun setPassword(password: String) {
  this.addFormField("password", password)
}
fun setPasswordConfirmation(passwordConfirmation: String) {
  this.addFormField("password_confirmation", passwordConfirmation)
}
/**
 * A null id leaves the {id} slot empty, as the other helpers send a null as an empty value.
 */
fun setId(value: String?) {
  interpolations["id"] = value ?: ""
}

  fun resolvePath() {
    endpoint = "/v3/reset_passwords/{id}/perform"
  }

  /**
   * The success body is returned as raw text rather than parsed into a model.
   */
  override fun parseSuccessBody(response: Response): String {
    return readBody(response)
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
  }

}
