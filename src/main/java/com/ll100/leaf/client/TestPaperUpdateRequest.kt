/*
 * Builds a PATCH that updates a storehouse test paper's shared flag and expects a TestPaper back.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.TestPaper
import okhttp3.Request

class TestPaperUpdateRequest : ApiRequest<TestPaper>(), RequestMarker {
    fun setShared(share: Boolean): TestPaperUpdateRequest {
        // shared is sent as a query parameter, not a form field, even though the method is PATCH.
        addQueryBoolean("test_paper[shared]", share)
        return this
    }

    fun setTestPaperId(courseware: Courseware): TestPaperUpdateRequest {
        // The ID comes from the Courseware's id, not from a raw Long.
        interpolations["test_paper_id"] = courseware.id
        return this
    }

    fun setStorehousePath(): TestPaperUpdateRequest {
        endpoint = "/v3/teachers/storehouse/test_papers/{test_paper_id}"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
