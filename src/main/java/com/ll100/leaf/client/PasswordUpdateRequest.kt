/*
 * Builds the PATCH that changes the account password. It sends the current password, the new one
 * and its confirmation as form fields and expects the updated user back, and each setter returns
 * this so the calls chain.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.User2
import okhttp3.Request

class PasswordUpdateRequest: ApiRequest<User2>(), RequestMarker {
  fun setCurrentPassword(currentPassword: String): PasswordUpdateRequest {
    addFormField("current_password", currentPassword)
    return this
  }

  fun setPassword(password: String): PasswordUpdateRequest {
    addFormField("password", password)
    return this
  }

  fun setPasswordConfirmation(passwordConfirmation: String): PasswordUpdateRequest {
    addFormField("password_confirmation", passwordConfirmation)
    return this
  }

  fun setPath(): PasswordUpdateRequest {
    this.endpoint = "/v3/account/password"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
  }
}
