/*
 * Builds a GET for the account's WeChat authentications, parsed as a list of Resource.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Resource
import okhttp3.Request

class WechatAuthenticationsRequest: ListRequest<Resource>(), RequestMarker {

    fun usePath(): WechatAuthenticationsRequest {
        this.endpoint = "/v3/account/wechat_authentications"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .get()
                .build()
    }
}
