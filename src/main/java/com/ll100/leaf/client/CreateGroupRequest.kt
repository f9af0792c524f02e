/*
 * Builds a POST that creates a group in a class. The name and studentship ids are sent as form
 * fields, and the class id goes into the path. Its setters return Unit, so they cannot be chained.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Group
import okhttp3.Request

class CreateGroupRequest : ApiRequest<Group>(), RequestMarker {
    fun setName(name: String) {
        addFormField("name", name)
    }

    fun setStudentshipIds(studentshipIds: List<Long>) {
        // Each id adds another "studentship_ids[]" field, so [3, 5] sends two entries; an empty
        // list sends none.
        for (studentshipId in studentshipIds) {
            addFormLong("studentship_ids[]", studentshipId)
        }
    }

    fun setClazzId(clazzId: Long) {
        interpolations["clazz"] = clazzId
    }

    fun usePath() {
        this.endpoint = "/v3/teachers/clazzes/{clazz}/groups"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
