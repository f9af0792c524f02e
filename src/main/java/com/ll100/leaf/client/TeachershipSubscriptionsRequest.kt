/*
 * Builds a GET, as a list request, for the subscriptions of one teachership, whose id fills the
 * {teachership} placeholder in the endpoint template.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Subscription
import okhttp3.Request

class TeachershipSubscriptionsRequest: ListRequest<Subscription>(), RequestMarker {
    fun setTeachership(teachership: Long) {
        interpolations["teachership"] = teachership
    }
    fun useSubscriptionsEndpoint() { endpoint = "/v3/teachers/teacherships/{teachership}/subscriptions" }
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
