// Part of the stand-in backend (see StubBackend): the handlers, one per endpoint the app requests.
package com.ll100.stub

import com.google.gson.JsonObject
import com.ll100.stub.StubBackend.Companion.invalidGrant
import com.ll100.stub.StubBackend.Companion.json
import com.ll100.stub.StubBackend.Reply

object Endpoints {
    fun register(b: StubBackend) {
        // Sign in with login + password, or with an authorization code; the app sends its Basic client credentials.
        b.route("POST", "/v3/access_token", authenticated = false) { call ->
            if (!b.clientAuthenticated(call)) return@route Reply(401, "{\"error\":\"invalid_client\"}")
            val authcode = call.form("authcode")?.takeIf { it.isNotEmpty() }
            val user = if (authcode != null) {
                b.users().firstOrNull { it.get("authcode").asString == authcode }
            } else {
                b.users().firstOrNull { it.get("login").asString == call.form("login") && it.get("password").asString == call.form("password") }
            }
            if (user == null) invalidGrant() else b.issueSession(user.get("id").asLong)
        }
        b.route("POST", "/oauth/token", authenticated = false) { call ->
            if (call.form("grant_type") != "refresh_token") invalidGrant() else b.refresh(call.form("refresh_token"))
        }
        b.route("POST", "/oauth/revoke") { call ->
            b.revoke(call.form("token"))
            json(JsonObject())
        }
        b.route("POST", "/v2/personations/{perishable_token}/access_token", authenticated = false) { call ->
            val user = b.users().firstOrNull { it.get("authcode").asString == call.params["perishable_token"] }
            if (user == null) Reply(404, "{}") else b.issueSession(user.get("id").asLong)
        }
        b.route("GET", "/v3/account") { call -> json(call.user!!.getAsJsonObject("account")) }
    }
}
