/*
 * GETs the Interpretation of a test paper named by a string token, which fills the {token}
 * placeholder in the teacher-side test_paper_infos path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Interpretation
import okhttp3.Request

class TestPaperInterpretationLookupRequest : ApiRequest<Interpretation>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

  fun setEndpoint() {
    endpoint = "/v3/teachers/test_paper_infos/{token}/interpretation"
  }

  fun putToken(token: String) {
    interpolations["token"] = token
  }
}
