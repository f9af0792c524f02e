/*
 * Builds a GET request to the account endpoint, whose successful response ApiRequest parses as a
 * User2.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.User2
import okhttp3.Request

class AccountRequest : ApiRequest<User2>(), RequestMarker {
    fun setAccountPath() {
        endpoint = "/v3/account"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
