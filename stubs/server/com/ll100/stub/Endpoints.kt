// Part of the stand-in backend (see StubBackend): the handlers, one per endpoint the app requests.
package com.ll100.stub

import com.google.gson.JsonArray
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
                // the login name, or the phone number the account has bound
                val login = call.form("login")
                b.users().firstOrNull { (it.get("login").asString == login || it.getAsJsonObject("account").get("phone")?.asString == login) &&
                    it.get("password").asString == call.form("password") }
            }
            if (user == null) invalidGrant() else b.issueSession(user.get("id").asLong)
        }
        b.route("POST", "/oauth/token", authenticated = false) { call ->
            if (!b.clientAuthenticated(call)) return@route Reply(401, "{\"error\":\"invalid_client\"}")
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
        b.route("GET", "/v3/account") { call -> json(MeEndpoints.account(b, call.user!!)) }
        // The SMS gateway: records a fresh 6-digit code for the phone instead of sending it; tests read b.smsSent.
        b.route("POST", "/v3/sms_confirmations", authenticated = false) { call ->
            // unbinding sends the code to the signed-in account's own phone
            val phone = call.form("phone") ?: b.bearerUser(call)?.getAsJsonObject("account")?.get("phone")?.asString
            if (phone.isNullOrEmpty()) return@route StubBackend.unprocessable("phone", "不能为空")
            // another code for the same number within a minute needs a captcha answered first; each captcha is asked once
            val now = System.currentTimeMillis()
            val answer = call.headers["captcha-key"]?.let { b.captchas.remove(it) }
            if (now - (b.smsSentAt[phone] ?: 0) < 60_000 && (answer == null || answer != call.headers["captcha-value"])) {
                return@route SessionEndpoints.captchaRequired(b, call)
            }
            b.smsSentAt[phone] = now
            val code = (100000 + java.util.Random().nextInt(900000)).toString()
            b.smsSent[phone] = code
            json(JsonObject().apply { addProperty("token", java.util.UUID.randomUUID().toString()) }, 201)
        }
        MainScreenEndpoints.register(b)
        TeacherMaterialEndpoints.register(b)
        TeacherClazzEndpoints.register(b)
        SessionEndpoints.register(b)
        StudentHomeworkEndpoints.register(b)
        StudentStudyEndpoints.register(b)
        MeEndpoints.register(b)
        TeacherHomeworkEndpoints.register(b)
        StudentErrorbagEndpoints.register(b)
        TeacherErrorbagEndpoints.register(b)
    }
}

/** What the main screens ask for when they open: common data, the account's notices, lists of homework. */
object MainScreenEndpoints {
    fun register(b: StubBackend) {
        b.route("GET", "/v3/commons/pages/{slug}", authenticated = false) { call ->
            val page = b.state.getAsJsonArray("pages").map { it.asJsonObject }.firstOrNull { it.get("slug").asString == call.params["slug"] }
            if (page == null) Reply(404, "{}") else json(page)
        }
        b.route("GET", "/v3/commons/grades") { json(b.state.getAsJsonArray("grades")) }
        b.route("GET", "/v3/students/grades/{grade}/subjects") { call ->
            json(JsonArray().apply {
                b.state.getAsJsonArray("subjects").map { it.asJsonObject }
                    .filter { s -> s.getAsJsonArray("grades").any { it.asString == call.params["grade"] } }
                    .forEach { add(it) }
            })
        }
        b.route("GET", "/v3/teachers/my/teachership_infos") { call ->
            json(JsonArray().apply { b.teachershipsOf(call.user!!).forEach { teachership ->
            val clazz = b.state.getAsJsonArray("clazzes").map { it.asJsonObject }.first { it.get("id").asLong == teachership.get("clazz_id").asLong }
            add(JsonObject().apply { add("teachership", teachership); add("clazz", clazz) }) } })
        }
        b.route("GET", "/v3/teachers/teacherships/{teachership}/schoolbook") { call ->
            val teachership = b.teachershipsOf(call.user!!).firstOrNull { it.get("id").asString == call.params["teachership"] }
                ?: return@route Reply(404, "{}")
            json(b.state.getAsJsonArray("schoolbooks").map { it.asJsonObject }.first { it.get("id").asLong == teachership.get("schoolbook_id").asLong })
        }
        for (role in listOf("teachers", "students")) {
            b.route("GET", "/v3/$role/schoolbooks/{schoolbook}/spreads") { call ->
                json(JsonArray().apply {
                    b.state.getAsJsonArray("spreads").map { it.asJsonObject }
                        .filter { it.get("schoolbook_id").asString == call.params["schoolbook"] && it.get("position").asString == call.query("position") }
                        .forEach { add(it) }
                })
            }
        }
        b.route("GET", "/v3/teachers/textbooks") { call ->
            json(JsonArray().apply {
                b.state.getAsJsonArray("textbooks").map { it.asJsonObject }
                    .filter { t -> call.query("subject_id")?.let { t.get("subject_id").asString == it } ?: true }
                    .filter { t -> call.query("schoolbook_id")?.let { t.get("schoolbook_id").asString == it } ?: true }
                    .filter { t -> call.query["lookup_by[]"]?.contains(t.get("lookup_by").asString) ?: true }
                    .forEach { add(it) }
            })
        }
        // homework lists, newest first, of the workathons the account's classes were given
        b.route("GET", "/v3/teachers/workathon_infos_pagination") { call ->
            val workathons = b.workathonsOf(*b.teachershipsOf(call.user!!).map { it.get("clazz_id").asLong }.toLongArray())
            val list = TeacherHomeworkEndpoints.infos(b, workathons, call.query("filter"))
            json(JsonObject().apply {
                add("list", JsonArray().apply { b.page(list, call.query("before_row_id"), call.query("limit")?.toInt() ?: list.size).forEach { add(it) } })
                addProperty("limit", call.query("limit")?.toInt() ?: list.size)
                addProperty("offset", 0)
                addProperty("total_count", list.size)
                add("extra", JsonObject().apply { addProperty("unconfirmed_homeworks_count", TeacherHomeworkEndpoints.unconfirmedCount(b, workathons)) })
            })
        }
        b.route("GET", "/v3/students/workathoner_infos_pagination") { call -> StudentHomeworkEndpoints.workathonerInfos(b, call) }
        // the push registration server: a device registers with the app's push client credentials and gets a token
        b.route("POST", "/api/v1/devices", authenticated = false) { call ->
            if (!b.clientAuthenticated(call, "push_client")) return@route Reply(401, "{\"error\":\"invalid_client\"}")
            val token = java.util.UUID.randomUUID().toString()
            b.deviceRevisions[token] = call.form("app_revision")?.toLongOrNull() ?: 0
            json(JsonObject().apply {
                addProperty("token", token)
                addProperty("pusher", "fallback")
                add("topics", JsonArray())
            })
        }
        // a registered device binds its vendor push token and the topics it listens to; the backend keeps them
        b.route("PATCH", "/api/v1/device", authenticated = false) { call ->
            val token = call.headers["authorization"]?.removePrefix("Bearer ")
            if (token == null || !b.deviceRevisions.containsKey(token)) return@route Reply(401, "{}")
            call.form["topics[]"]?.let { b.deviceTopics[token] = it }
            call.form("pusher")?.let { b.devicePushers[token] = it }
            call.form("device_token")?.let { b.devicePushTokens[token] = it }
            json(JsonObject().apply {
                addProperty("token", token)
                addProperty("pusher", b.devicePushers[token])
                add("topics", JsonArray().apply { b.deviceTopics[token]?.forEach { add(it) } })
            })
        }
        // the releases newer than the revision the device registered with
        b.route("GET", "/api/v1/device/app_release", authenticated = false) { call ->
            val revision = b.deviceRevisions[call.headers["authorization"]?.removePrefix("Bearer ")] ?: return@route Reply(401, "{}")
            json(JsonObject().apply {
                add("new_releases", SessionEndpoints.newReleases(b.state.getAsJsonArray("app_releases"), revision, call.headers["host"]))
                addProperty("must_upgrade", false)
            })
        }
    }
}
