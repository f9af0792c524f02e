/*
 * Builds a GET for one student exportation identified by a token; setToken fills the {token}
 * placeholder of the template set by useExportationEndpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.FileUpload
import okhttp3.Request

class ExportationRequest: ApiRequest<FileUpload>(), RequestMarker {
    fun setToken(token: String) {
        interpolations["token"] = token
    }
    fun useExportationEndpoint() { endpoint = "/v3/students/exportations/{token}" }
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
