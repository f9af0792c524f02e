/*
 * Lists the spreads of one schoolbook with a GET. Position goes in as a query parameter, and the
 * schoolbook id fills the {schoolbook} placeholder of the endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Banner
import okhttp3.Request

class SchoolbookSpreadsRequest : ListRequest<Banner>(), RequestMarker {
    fun setPosition(position: String) {
        addQueryParameter("position", position);
    }

    fun setSchoolbookId(schoolbookId: Long) {
        interpolations["schoolbook"] = schoolbookId
    }

    fun setSpreadsPath() {
        endpoint = "/v3/teachers/schoolbooks/{schoolbook}/spreads";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).get()
        return requestBuilder.build()
    }
}
