/*
 * Builds a GET that fetches one page, chosen by its slug, as an Article. The setters return the
 * request so the calls can be chained before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Article
import okhttp3.Request

class CommonPageRequest : ApiRequest<Article>(), ClientMarker {
    fun setSlug(slug: String): CommonPageRequest {
        this.interpolations["slug"] = slug
        return this
    }

    fun usePath(): CommonPageRequest {
        // The {slug} placeholder matches the key that setSlug stores.
        this.endpoint = "/v3/commons/pages/{slug}"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .get()
                .build()
    }
}
