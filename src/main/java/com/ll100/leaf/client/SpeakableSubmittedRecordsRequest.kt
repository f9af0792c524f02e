/*
 * GETs the submitted speaking records of one homework paper as a SpeakableRecord, with the paper's
 * id filling the {homework_paper} placeholder in the teacher-side path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SpeakableRecord
import okhttp3.Request

class SpeakableSubmittedRecordsRequest : ApiRequest<SpeakableRecord>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

  fun setEndpoint() {
    endpoint = "/v3/teachers/homework_papers/{homework_paper}/speakable_records/submitted"
  }

  fun putHomeworkPaper(homeworkPaper: Long) {
    interpolations["homework_paper"] = homeworkPaper
  }
}
