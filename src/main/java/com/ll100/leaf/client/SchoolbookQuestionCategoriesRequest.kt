/*
 * Builds a GET for the question categories of one schoolbook, parsed as a list. The setters return
 * the request so the calls can be chained.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Schoolbook
import okhttp3.Request

class SchoolbookQuestionCategoriesRequest : ListRequest<QuestionCategory>(), RequestMarker {
    fun setSchoolbook(schoolbook: Schoolbook): SchoolbookQuestionCategoriesRequest {
        // Only the schoolbook's id is used, filling the {schoolbook} placeholder.
        this.interpolations["schoolbook"] = schoolbook.id
        return this
    }

    fun usePath(): SchoolbookQuestionCategoriesRequest {
        this.endpoint = "/v3/teachers/schoolbooks/{schoolbook}/question_categories"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .get()
                .build()
    }
}
