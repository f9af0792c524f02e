/*
 * Lists the groups of one class with a GET. setClazzId fills the {clazz} placeholder in the path
 * that setGroupsPath sets, so both calls are needed before building.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Group
import okhttp3.Request

class ClazzGroupsRequest : ListRequest<Group>(), RequestMarker {
    fun setClazzId(clazzId: Long) {
        interpolations["clazz"] = clazzId
    }

    fun setGroupsPath() {
        endpoint = "/v3/teachers/clazzes/{clazz}/groups";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).get()
        return requestBuilder.build()
    }
}
