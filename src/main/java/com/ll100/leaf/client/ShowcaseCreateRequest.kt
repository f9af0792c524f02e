/*
 * Creates a showcase of chosen students for one homework with a POST form whose body comes from
 * buildRequestBody.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ClassStudent
import com.ll100.leaf.model.FileLink
import okhttp3.Request

internal class ShowcaseCreateRequest : ApiRequest<FileLink>(), RequestMarker {
    fun setWorkathoners(workathoners: MutableList<ClassStudent>) {
        // Each student gets an indexed field, so the second one is sent as
        // items_attributes[1][student_id] with that student's id.
        for ((index, workathoner) in workathoners.withIndex()) {
            addFormLong("items_attributes[$index][student_id]", workathoner.student.id);
        }
    }

    fun setHomeworkId(value: Long) {
        interpolations["homework"] = value;
    }

    fun setShowcasesPath() {
        endpoint = "/v3/teachers/homeworks/{homework}/showcases";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl)
            .post(buildRequestBody())
        return requestBuilder.build()
    }
}
