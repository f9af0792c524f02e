/*
 * Builds a PUT that edits one class notice; the class and notice ids fill the endpoint
 * placeholders, and title, content and expiry go in a form body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ExpiringNotice
import okhttp3.Request
import org.joda.time.DateTime

class ClazzNoticeUpdateRequest: ApiRequest<ExpiringNotice>(), RequestMarker {
    /**
     * Each setter appends a field, so calling one twice sends that name twice.
     */
    fun setContent(content: String) {
        addFormField("content", content)
    }
    fun setExpiredAt(expiredAt: DateTime) {
        addFormDateTime("expired_at", expiredAt)
    }
    fun setTitle(title: String) {
        addFormField("title", title)
    }
    fun setClazz(clazz: Long) {
        interpolations["clazz"] = clazz
    }
    fun setNotice(notice: Long) {
        interpolations["notice"] = notice
    }
    fun useClazzNoticeEndpoint() { endpoint = "/v3/teachers/clazzes/{clazz}/notices/{notice}" }
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).put(buildRequestBody()).build()
    }
}
