/*
 * Builds a GET on the semesters path, parsed as a list of Exam. It needs no parameters.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam
import okhttp3.Request

class SemestersRequest: ListRequest<Exam>(), RequestMarker {

    fun usePath() {
        this.endpoint = "/v3/commons/semesters"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .get()
                .build()
    }
}
