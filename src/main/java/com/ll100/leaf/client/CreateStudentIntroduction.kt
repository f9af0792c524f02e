/*
 * Builds a POST to the student introductions endpoint, whose form body may carry a ticket code;
 * resolvePath sets the fixed endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Introduction
import okhttp3.Request

class CreateStudentIntroduction : ApiRequest<Introduction>(), RequestMarker {
  
  /**
   * A null ticket code adds no ticket_code field at all, rather than an empty one.
   */
  fun setTicketCode(ticketCode: String?) {
    if (ticketCode != null) {
      this.addFormField("ticket_code", ticketCode)
    }
  }

  fun resolvePath() {
    endpoint = "/v3/students/introductions"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

}
