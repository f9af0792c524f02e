/*
 * Builds a GET that lists NoticeReceipt items. Optional filters are added as query parameters by
 * separate setters, which are called before buildRequest.
 */
package com.ll100.leaf.client

import android.os.Build
import com.ll100.leaf.model.NoticeReceipt
import okhttp3.Request

class AccountNoticeHeadInfos : ListRequest<NoticeReceipt>(), RequestMarker {

  fun filterAvailable() {
    addQueryParameter("filter", "available")
  }

  fun setLimit(limit: Int) {
    addQueryInteger("limit", limit)
  }

  fun setModal() {
    addQueryBoolean("modal", true)
  }

  fun usePathNoticeHeadInfos() {
    endpoint = "/v3/account/notice_head_infos"
  }

  fun addChannels() {
    // Sends one channels[] value formed from the device SDK level; for example, API 28 gives
    // ANDROID28.
    listOf("ANDROID" + Build.VERSION.SDK_INT).forEach { addQueryParameter("channels[]", it) }
  }

  fun setUnreaded() {
    addQueryBoolean("unreaded", true)
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
