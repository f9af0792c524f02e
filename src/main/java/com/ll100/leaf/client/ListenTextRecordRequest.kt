/*
 * Records listening progress on a homework by POSTing the played time, a finished flag and the
 * spent time as form fields, and reads back a PaperStatus.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PaperStatus
import okhttp3.Request

class ListenTextRecordRequest : ApiRequest<PaperStatus>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

  fun setEndpoint() {
    endpoint = "/v3/students/homeworks/{homework}/listen_text_records"
  }

  fun putHomework(homework: Long) {
    interpolations["homework"] = homework
  }

  /**
   * playedTime is a nullable Double and is passed on as is, while spentTime is an Int.
   */
  fun putPlayedTime(playedTime: Double?) {
    addFormDouble("played_time", playedTime)
  }

  fun putFinished(finished: Boolean) {
    addFormBoolean("finished", finished)
  }

  fun putSpentTime(spentTime: Int) {
    addFormInteger("spent_time", spentTime)
  }
}
