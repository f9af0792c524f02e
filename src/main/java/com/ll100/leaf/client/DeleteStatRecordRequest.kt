/*
 * Builds a DELETE for one question statistic record. It returns the raw response text instead of a
 * parsed model. Call setStatRecord and usePath before buildRequest, because the path needs both
 * placeholders filled.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuestionStatistic
import java.io.IOException
import okhttp3.Request
import okhttp3.Response

class DeleteStatRecordRequest : ApiRequest<String>(), RequestMarker {
    fun setStatRecord(statRecord: QuestionStatistic): DeleteStatRecordRequest {
        // Both path values come from the same record: the class id and the record's own id.
        this.interpolations["clazz"] = statRecord.clazzId
        this.interpolations["question_stat_record_id"] = statRecord.id
        return this
    }

    fun usePath(): DeleteStatRecordRequest {
        this.endpoint = "/v3/teachers/{clazz}/question_stat_records/{question_stat_record_id}"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .delete()
                .build()
    }

    @Throws(IOException::class)
    override fun parseSuccessBody(response: Response): String {
        // The body is returned as text as it is, with no JSON parsing, which is why the request
        // type is String.
        return readBody(response)
    }
}
