/*
 * Session tokens; the header inserts accessToken as-is, so a null token prints as null.
 */
package com.ll100.leaf.model

class Session : BaseModel() {
    var accessToken: String? = null
    var refreshToken: String? = null
    var requireUpgrade: Boolean = false

    fun httpAuthorizationHeader() = "Bearer $accessToken"
}
