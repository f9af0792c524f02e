/*
 * Builds a POST that creates a notice for a class, with title, content and expiry sent as form
 * fields; each setter returns this so the calls can be chained.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ExpiringNotice
import com.ll100.leaf.model.UserProfile
import okhttp3.Request
import org.joda.time.DateTime

class ClazzNoticeCreateRequest: ApiRequest<ExpiringNotice>(), RequestMarker {
    fun setContent(content: String): ClazzNoticeCreateRequest {
        addFormField("content", content)
        return this
    }
    /**
     * Sent as an ISO 8601 date-time string with offset, through addFormDateTime.
     */
    fun setExpiredAt(expiredAt: DateTime): ClazzNoticeCreateRequest {
        addFormDateTime("expired_at", expiredAt)
        return this
    }
    fun setTitle(title: String): ClazzNoticeCreateRequest {
        addFormField("title", title)
        return this
    }
    /**
     * Only the profile's id is kept, as the {clazz} placeholder value.
     */
    fun setClazz(clazz: UserProfile): ClazzNoticeCreateRequest {
        interpolations["clazz"] = clazz.id
        return this
    }
    fun useClazzNoticesEndpoint(): ClazzNoticeCreateRequest {
        endpoint = "/v3/teachers/clazzes/{clazz}/notices"
        return this
    }
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
