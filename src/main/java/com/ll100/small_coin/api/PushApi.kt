package com.ll100.small_coin.api

import com.ll100.small_coin.utils.GsonHelper
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import java.io.IOException

/**
 * Sends push-service requests on the io scheduler; a status outside 2xx fails the observable with
 * an IOException carrying the status and body.
 */
class PushApi(private val baseUrl: String = defaultBaseUrl, private val client: OkHttpClient = OkHttpClient()) {

    fun <T> execute(request: PushRequest<T>): Observable<T> {
        return Observable.fromCallable {
            client.newCall(request.buildRequest(baseUrl)).execute().use { response ->
                val body = response.body()?.string() ?: ""
                if (!response.isSuccessful) {
                    throw IOException("push service answered ${response.code()}: $body")
                }
                GsonHelper.gson2().fromJson<T>(body, request.responseType)
            }
        }.subscribeOn(Schedulers.io())
    }

    companion object {
        /**
         * Where PushApi() sends its requests: PushManager sets it from SMALL_COIN_API_BASE_URL in
         * settings.properties before it builds the DeviceRegistry.
         */
        lateinit var defaultBaseUrl: String
    }
}
