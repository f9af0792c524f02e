/*
 * Builds a GET for one teacher test paper context, with setToken filling the {token} slot in the
 * endpoint that resolvePath sets.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TestPaperContext
import okhttp3.Request

class FetchTeacherTestPaperInfo : ApiRequest<TestPaperContext>(), RequestMarker {
  
  fun setToken(token: String) {
    interpolations["token"] = token
  }

  fun resolvePath() {
    endpoint = "/v3/teachers/test_paper_infos/{token}"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

}
