/*
 * Builds a GET for the full list of provinces; it has no parameters beyond the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Province
import okhttp3.Request

class ProvincesRequest : ListRequest<Province>(), RequestMarker {
    fun usePath(): ProvincesRequest {
        this.endpoint = "/v3/commons/provinces"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .get()
                .build()
    }
}
