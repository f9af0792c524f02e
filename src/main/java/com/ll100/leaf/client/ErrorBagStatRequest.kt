/*
 * Fetches a student's error bag counts per question category for one semester and subject with a
 * GET. The response body is an object, so parseSuccessBody unwraps its question_categories member
 * before parsing the list.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.utils.GsonHelper
import java.lang.reflect.Type
import okhttp3.Request
import okhttp3.Response

class ErrorBagStatRequest : ListRequest<QuestionCategory>(), RequestMarker {
    fun setSemesterAndSubject(semesterId: Long?, subjectId: Long) {
        addQueryLong("semester_id", semesterId);
        addQueryLong("subject_id", subjectId);
    }

    fun setStatPath() {
        endpoint = "/v3/students/errorbag/records/stat_by_question_categories";
    }

    override fun parseSuccessBody(response: Response): ArrayList<QuestionCategory> {
        // Only the question_categories member is kept. It is read out of the body, turned back
        // into a JSON string, and then parsed as a list of QuestionCategory through the
        // TypeToken's type.
        val body = readBody(response)
        val json = Gson().fromJson(body, JsonObject::class.java).get("question_categories").toString()
        var t: Type = object : TypeToken<ArrayList<QuestionCategory?>?>() {
        }.type
        return GsonHelper.fromJson2(json, t) as ArrayList<QuestionCategory>
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).get()
        return requestBuilder.build()
    }
}
