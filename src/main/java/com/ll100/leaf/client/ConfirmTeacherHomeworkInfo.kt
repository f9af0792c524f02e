package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkDetail
import okhttp3.Request

/**
 * Posts to confirm one homework; the body comes from buildRequestBody(), so any form fields added
 * beforehand go with it.
 */
class ConfirmTeacherHomeworkInfo : ApiRequest<HomeworkDetail>(), RequestMarker {
  
  fun setHomework(homework: Long) {
    interpolations["homework"] = homework
  }

  fun resolvePath() {
    endpoint = "/v3/teachers/homework_infos/{homework}/confirm"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

}
