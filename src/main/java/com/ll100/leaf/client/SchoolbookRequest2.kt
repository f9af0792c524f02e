/*
 * Builds a GET for one schoolbook under a subject. Both ids are placed in the path, so both
 * setters must be called before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook
import okhttp3.Request

class SchoolbookRequest2 : ApiRequest<Schoolbook>(), RequestMarker {

    fun setSchoolbookId(schoolbookId: Long) {
        interpolations["schoolbook"] = schoolbookId
    }

    fun setSubjectId(subjectId: Long) {
        interpolations["subject"] = subjectId
    }

    fun usePath() {
        this.endpoint = "/v3/teachers/subjects/{subject}/schoolbooks/{schoolbook}"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .get()
                .build()
    }
}
