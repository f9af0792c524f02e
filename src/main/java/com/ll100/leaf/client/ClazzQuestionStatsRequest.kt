/*
 * Lists a class's question statistics grouped by semester with a GET. setClazz puts the profile's
 * id into the {clazz} placeholder of the endpoint set by setStatsPath.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuestionStatBySemester
import com.ll100.leaf.model.UserProfile
import okhttp3.Request

class ClazzQuestionStatsRequest : ListRequest<QuestionStatBySemester?>(), RequestMarker {
    fun setClazz(clazz: UserProfile) {
        interpolations["clazz"] = clazz.id;
    }

    fun setStatsPath() {
        endpoint = "/v3/teachers/clazzes/{clazz}/question_stats_by_semesters";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).get()
        return requestBuilder.build()
    }
}
