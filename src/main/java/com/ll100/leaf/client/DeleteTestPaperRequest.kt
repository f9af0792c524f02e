/*
 * Builds a DELETE request for one test paper in the teacher storehouse, filling the path with a
 * courseware's id and returning the response body as plain text.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware
import java.io.IOException
import okhttp3.Request
import okhttp3.Response

class DeleteTestPaperRequest : ApiRequest<String>(), RequestMarker {

  fun setTestPaperId(courseware: Courseware): DeleteTestPaperRequest {
    // Only the courseware's id is used, and it is stored under the same key that the endpoint
    // template names.
    this.interpolations["test_paper_id"] = courseware.id
    return this
  }

  /**
   * The URL template's placeholder must match the interpolations key set in setTestPaperId.
   */
  fun setPath(): DeleteTestPaperRequest {
    this.endpoint = "/v3/teachers/storehouse/test_papers/{test_paper_id}"
    return this
  }

  @Throws(IOException::class)
  override fun parseSuccessBody(response: Response): String {
    return readBody(response)
  }

  override fun buildRequest(baseUrl: String): Request {
    return this.buildRequestBuilder(baseUrl).delete().build()
  }
}
