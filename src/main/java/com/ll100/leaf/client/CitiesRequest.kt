/*
 * Builds a GET for the cities of one province, parsed as a list of Province. The caller picks the
 * province and sets the path, and both setters return the request so the calls can be chained.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Province
import okhttp3.Request

class CitiesRequest : ListRequest<Province>(), RequestMarker {
    fun setProvince(province: Province): CitiesRequest {
        this.interpolations["province"] = province.id
        return this
    }

    fun usePath(): CitiesRequest {
        // The {province} placeholder has the same name as the key that setProvince stores.
        this.endpoint = "/v3/commons/provinces/{province}/cities"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .get()
                .build()
    }
}
