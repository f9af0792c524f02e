/*
 * Adds HTTP Basic credentials, built from CLIENT_ID and CLIENT_SECRET in the given properties, to
 * ClientMarker requests; other requests reach the chain unchanged.
 */
package com.ll100.leaf.client

import io.reactivex.Observable
import java.util.Properties
import okhttp3.Credentials
import okhttp3.Response

class ClientCredentialsInterceptor(private val config: Properties) : ResponseExecutor {
    override fun execute(request: BaseRequest, chain: (BaseRequest) -> Observable<Response>): Observable<Response> {
        if (request is ClientMarker) {
			val clientId = config.getProperty("CLIENT_ID")
			val clientSecret = config.getProperty("CLIENT_SECRET")

            request.setHeader("Authorization",  Credentials.basic(clientId, clientSecret))
        }
        return chain.invoke(request)
    }
}
