/*
 * Pages through a student's error bag records with a GET, narrowing them by question category,
 * courseware and unit ids. Each filter is skipped when its list is empty, so an empty list leaves
 * its parameter out of the query.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerRecord4
import okhttp3.Request

class ErrorBagRecordsRequest : ListRequest<AnswerRecord4>(), RequestMarker {
    /**
     * Ids are joined with commas, so [3, 5] is sent as question_category_ids=3,5.
     */
    fun filterByCategoryIds(categoryIds: MutableList<Long>) {
        if (!categoryIds.isEmpty())
            addQueryParameter("question_category_ids", categoryIds.joinToString(","))
    }

    fun filterByCoursewareIds(coursewareIds: MutableList<Long>) {
        if (!coursewareIds.isEmpty())
            addQueryParameter("courseware_ids", coursewareIds.joinToString(","))
    }

    fun setOffset(offset: Int) {
        // An offset of 0 is left out, so a request starting at the beginning carries no offset
        // parameter.
        if (offset != 0)
            addQueryInteger("offset", offset)
    }

    fun filterByUnitIds(unitIds: MutableList<Long>) {
        if (!unitIds.isEmpty())
            addQueryParameter("unit_ids", unitIds.joinToString(","))
    }

    fun setRecordsPath() {
        endpoint = "/v3/students/errorbag/records";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).get()
        return requestBuilder.build()
    }
}
