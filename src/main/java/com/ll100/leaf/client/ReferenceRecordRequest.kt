/*
 * POSTs the time spent on a reference within a homework and reads back a PaperStatus; the homework
 * id goes in the path and spent_time is sent as a form integer.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PaperStatus
import okhttp3.Request

class ReferenceRecordRequest : ApiRequest<PaperStatus>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

  fun setEndpoint() {
    endpoint = "/v3/students/homeworks/{homework}/reference_records"
  }

  fun putHomework(homework: Long) {
    interpolations["homework"] = homework
  }

  fun putSpentTime(spentTime: Int) {
    addFormInteger("spent_time", spentTime)
  }
}
