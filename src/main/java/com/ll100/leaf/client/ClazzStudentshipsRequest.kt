/*
 * Builds a GET request for a class's studentships, parsed as a list of ClazzStudent; call setPath
 * and setClazz before building.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ClazzStudent
import okhttp3.Request

class ClazzStudentshipsRequest: ListRequest<ClazzStudent>(), RequestMarker {
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).get().build()
	}

	fun setPath() {
		endpoint = "/v3/teachers/clazzes/{clazz}/studentships"
	}

	fun setClazz(clazz: Long) {
		interpolations["clazz"] = clazz
	}
}
