/*
 * Builds a GET for the student's orders as a list request; excludePending adds a
 * without_status[]=pending query filter, and both methods return this for chaining.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.BundleOrder
import okhttp3.Request

class OrdersRequest: ListRequest<BundleOrder>(), RequestMarker {
    fun useOrdersEndpoint(): OrdersRequest {
        endpoint = "/v3/students/orders"
        return this
    }
    fun excludePending(): OrdersRequest {
        addQueryParameter("without_status[]", "pending")
        return this
    }
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
