/*
 * Builds a GET for the schoolbook of one teachership, whose id fills the {teachership} placeholder
 * in the endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook
import okhttp3.Request

class SchoolbookRequest: ApiRequest<Schoolbook>(), RequestMarker {
    fun setTeachership(teachership: Long) {
        interpolations["teachership"] = teachership
    }
    fun useSchoolbookEndpoint() { endpoint = "/v3/teachers/teacherships/{teachership}/schoolbook" }
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
