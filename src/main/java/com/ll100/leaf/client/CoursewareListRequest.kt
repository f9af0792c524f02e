/*
 * Builds a GET for a teacher's courseware list with filter, sort, limit, grouping and textbook
 * subject query parameters. The reply is parsed into Rows of Courseware together with a row-id
 * header.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Rows
import com.ll100.leaf.utils.GsonHelper
import okhttp3.Request
import okhttp3.Response

class CoursewareListRequest: ApiRequest<Rows<Courseware>>(), RequestMarker {
    fun setFilter(filter: String) {
        addQueryParameter("filter", filter)
    }
    fun setBeforeRowId(beforeRowId: String?) {
        // Null sends no before_row_id at all, unlike setGrouping, where null sends an empty value.
        if (beforeRowId != null) addQueryParameter("before_row_id", beforeRowId)
    }
    fun setGrouping(grouping: String?) {
        addQueryParameter("grouping", grouping)
    }
    fun setTextbookSubjectId(textbookSubjectId: Long) = addQueryLong("textbook[subject_id]", textbookSubjectId)
    fun setLimit(limit: Int) = addQueryInteger("limit", limit)
    fun useCoursewaresEndpoint() { endpoint = "/v3/teachers/coursewares" }
    fun setSort(sort: String) = addQueryParameter("sort", sort)
    override fun parseResponse(response: Response): Rows<Courseware> {
        val json = readBody(response)
        val data = GsonHelper.fromJson2<ArrayList<Courseware>>(json, CoursewareListToken().type)
        // The x-pagination-last-row-id header value, empty when the header is absent, is returned
        // alongside the parsed list.
        return Rows(response.header("x-pagination-last-row-id", ""), data)
    }
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
