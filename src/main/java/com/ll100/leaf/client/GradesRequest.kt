/*
 * Builds a GET for the common grades list; setGradesPath returns this so calls can chain.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade
import okhttp3.Request

class GradesRequest : ListRequest<Grade>(), RequestMarker {
    fun setGradesPath(): GradesRequest {
        endpoint = "/v3/commons/grades"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
