/*
 * Builds a GET for a single account notice, expecting an ExpiringNotice. Both setters should run
 * before buildRequest reads the shared endpoint and interpolations.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ExpiringNotice
import okhttp3.Request

class AccountNotice : ApiRequest<ExpiringNotice>(), RequestMarker {

  fun setNoticeId(noticeId: Long) {
    interpolations.put("notice_id", noticeId)
  }

  fun usePathNotice() {
    endpoint = "/v3/account/notices/{notice_id}"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
