/*
 * Builds the OAuth token POST as a ClientMarker request, so client credentials are added. The form
 * carries grant_type refresh_token with the current access and refresh tokens, and the reply
 * parses as a Session.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Session
import okhttp3.Request

class RefreshTokenRequest : ApiRequest<Session>(), ClientMarker {
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
	}

	fun setPath(): RefreshTokenRequest {
		endpoint = "/oauth/token"

		return this
	}

	fun setToken(token: Session) {
		addFormField("grant_type", "refresh_token")
		addFormField("token", token.accessToken)
		addFormField("refresh_token", token.refreshToken)
	}
}
