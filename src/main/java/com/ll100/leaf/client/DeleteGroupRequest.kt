/*
 * Builds a DELETE for one group within a class, with both ids placed in the path. The body comes
 * from buildRequestBody even though no setter here adds form fields.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Group
import okhttp3.Request

class DeleteGroupRequest: ApiRequest<Group>(), RequestMarker {

    fun setClazzId(clazzId: Long) {
        interpolations["clazz"] = clazzId
    }

    fun setGroup(group: Group) {
        interpolations["group"] = group.id
    }

    fun usePath() {
        this.endpoint = "/v3/teachers/clazzes/{clazz}/groups/{group}"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .delete(buildRequestBody())
                .build()
    }
}
