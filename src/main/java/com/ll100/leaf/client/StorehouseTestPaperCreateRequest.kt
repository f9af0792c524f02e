/*
 * Builds a POST that creates a test paper in the teacher storehouse, with every value sent as a
 * query parameter rather than in the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TestPaper
import okhttp3.Request

class StorehouseTestPaperCreateRequest: ApiRequest<TestPaper>(), RequestMarker {
    fun setTitle(title: String) {
        addQueryParameter("test_paper[name]", title)
    }
    fun setQuestionIds(questionIds: List<Long>) {
        // Adds one repeated test_paper[question_ids][] parameter per id, in list order; an empty
        // list sends none.
        questionIds.forEach { questionId -> addQueryLong("test_paper[question_ids][]", questionId) }
    }
    fun setSchoolId(schoolId: Long?) {
        if (schoolId != null) addQueryLong("test_paper[school_id]", schoolId)
    }
    fun setSchoolbookId(schoolbookId: Long) = addQueryLong("schoolbook_id", schoolbookId)
    fun setShared(shared: Boolean) = addQueryBoolean("test_paper[shared]", shared)
    fun setErrorbagUnitId(errorbagUnitId: Long?) {
        if (errorbagUnitId != null) addQueryLong("test_paper[errorbag_unit_id]", errorbagUnitId)
    }
    fun useStorehouseEndpoint() { endpoint = "/v3/teachers/storehouse/test_papers" }
    override fun buildRequest(baseUrl: String): Request {
        // No form fields are added, so the POST body is an empty form.
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
