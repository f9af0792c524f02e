/*
 * Builds a GET that lists a subject's schoolbooks, filtered by grade code, semester and schooling.
 * The filters are added as query parameters, and the subject id fills the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook
import okhttp3.Request

class SubjectSchoolbooksRequest: ListRequest<Schoolbook>(), RequestMarker {

    fun setGradeCode(gradeCode: String) {
        addQueryParameter("grade_code", gradeCode)
    }

    fun setSemester(semester: String) {
        addQueryParameter("semester", semester)
    }

    fun setSchooling(schooling: Boolean) {
        // The bracketed key sends the flag as a nested "edition" parameter.
        addQueryBoolean("edition[schooling]", schooling)
    }

    fun setSubjectId(subjectId: Long) {
        interpolations["subject"] = subjectId
    }

    fun usePath() {
        this.endpoint = "/v3/teachers/subjects/{subject}/schoolbooks"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .get()
                .build()
    }
}
