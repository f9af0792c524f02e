/*
 * Holds a token and topics; httpAuthorizationHeader turns token abc into "Bearer abc", and throws
 * if token is unset.
 */
package com.ll100.small_coin.model

import com.ll100.leaf.model.Mappable
import java.io.Serializable

class PusherCredentials: Mappable, Serializable {
    lateinit var token: String
    var pusher: String? = null
    var topics: MutableList<String> = mutableListOf()

    fun httpAuthorizationHeader(): String {
        return "Bearer ${token}"
    }
}
