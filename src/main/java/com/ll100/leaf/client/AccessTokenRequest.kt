/*
 * Builds the POST that exchanges login credentials or an auth code for a Session, and turns
 * rejected logins into readable errors. Callers chain the setters, each returning this, then
 * setPath, and buildRequest posts the collected form fields to that endpoint.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.model.Session
import okhttp3.Request
import okhttp3.Response

class AccessTokenRequest: ApiRequest<Session>(), ClientMarker {
  override fun handleErrorResponse(response: Response): Session {
    return parseError(response)
  }

  fun setAuthcode(authcode: String): AccessTokenRequest {
    addFormField("authcode", authcode)
    return this
  }

  fun setLogin(login: String): AccessTokenRequest {
    addFormField("login", login)
    return this
  }

  fun setPassword(password: String): AccessTokenRequest {
    addFormField("password", password)
    return this
  }

  fun setPath(): AccessTokenRequest {
    this.endpoint = "/v3/access_token"
    return this
  }

  /**
   * A 401 always means bad credentials. A 400 with a JSON body means the same only when its error
   * field is invalid_grant, and a body Gson cannot parse becomes a retry message. Anything else
   * goes to the base handler; if that returns, the NullPointerException keeps this method from
   * yielding a Session.
   */
  protected fun parseError(response: Response): Session {
    if (response.code() == 401) {
      throw ClientRequestException("用户名或密码无效.")
    } else if (response.code() == 400) {
      val contentType = response.header("content-type")
      if (contentType != null && contentType.contains("json")) {
        try {
          val body = readBody(response)
          val errorMessage = Gson().fromJson(body, JsonObject::class.java)
          val errorResponse = errorMessage.get("error")
          if (errorResponse != null && errorResponse.asString == "invalid_grant") {
            throw ClientRequestException("用户名或密码无效.")
          }
        } catch (ignore: JsonParseException) {
          throw ClientRequestException("接收数据失败, 请稍后重试. 如未解决请检查客户端版本.")
        }
      }
    }
    super.handleErrorResponse(response)
    throw NullPointerException()
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }
}
