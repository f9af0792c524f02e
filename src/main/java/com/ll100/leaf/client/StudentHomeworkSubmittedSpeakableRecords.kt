/*
 * Builds the request for the submitted speakable records of one student homework; buildRequest
 * adds no method or body to the builder from buildRequestBuilder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SpeakableRecord
import okhttp3.Request

class StudentHomeworkSubmittedSpeakableRecords : ApiRequest<SpeakableRecord>(), RequestMarker {
  
  fun setHomework(homework: Long) {
    interpolations["homework"] = homework
  }

  fun resolvePath() {
    endpoint = "/v3/students/homeworks/{homework}/speakable_records/submitted"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).build()
  }

}
