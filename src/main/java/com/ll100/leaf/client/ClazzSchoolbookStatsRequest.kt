/*
 * Fetches a class's question statistics broken down by schoolbook with a GET. Semester and subject
 * ids are sent as query parameters. The class id, taken from the given profile, fills the {clazz}
 * placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SchoolbookStatistic
import com.ll100.leaf.model.UserProfile
import okhttp3.Request

class ClazzSchoolbookStatsRequest : ListRequest<SchoolbookStatistic>(), RequestMarker {
    fun setSemesterId(semesterId: Long?) {
        addQueryLong("semester_id", semesterId)
    }

    fun setSubjectId(subjectId: Long) {
        addQueryLong("subject_id", subjectId)
    }

    fun setClazz(clazz: UserProfile) {
        interpolations["clazz"] = clazz.id;
    }

    fun setStatsPath() {
        endpoint = "/v3/teachers/clazzes/{clazz}/question_stat_records/by_schoolbooks";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).get()
        return requestBuilder.build()
    }
}
