/*
 * Updates a class group's name and students with a PATCH whose body comes from buildRequestBody.
 * The class and group ids fill the two path placeholders.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Group
import okhttp3.Request

class GroupUpdateRequest : ApiRequest<Group>(), RequestMarker {
    fun setName(name: String) {
        addQueryParameter("name", name)
    }

    fun addStudentshipIds(studentshipIds: MutableList<Long>) {
        // Each id is added under the same studentship_ids[] key, so ids 4 and 9 are sent as two
        // repeated parameters. An empty list adds none.
        for (studentshipId in studentshipIds) {
            addQueryLong("studentship_ids[]", studentshipId);
        }
    }

    fun setClazzId(clazzId: Long) {
        interpolations["clazz"] = clazzId
    }

    fun setGroup(group: Group) {
        interpolations["group"] = group.id
    }

    fun setGroupPath() {
        endpoint = "/v3/teachers/clazzes/{clazz}/groups/{group}";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).patch(buildRequestBody())
        return requestBuilder.build()
    }
}
