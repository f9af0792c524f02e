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
        // The SMS gateway: records a fresh 6-digit code for the phone instead of sending it; tests read b.smsSent.
        b.route("POST", "/v3/sms_confirmations", authenticated = false) { call ->
            val phone = call.form("phone")
            if (phone.isNullOrEmpty()) return@route StubBackend.unprocessable("phone", "不能为空")
            val code = (100000 + java.util.Random().nextInt(900000)).toString()
            b.smsSent[phone] = code
            json(JsonObject().apply { addProperty("token", java.util.UUID.randomUUID().toString()) }, 201)
        }
        MainScreenEndpoints.register(b)
        TeacherHomeworkEndpoints.register(b)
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
        b.route("GET", "/v3/account/notice_head_infos") { call ->
            json(JsonArray().apply {
                b.state.getAsJsonArray("notices").map { it.asJsonObject }
                    .filter { n -> call.user!!.getAsJsonObject("account").getAsJsonArray("channels").contains(n.get("channel")) }
                    .forEach { add(it) }
            })
        }
        b.route("GET", "/v3/teachers/my/teachership_infos") { call ->
            val teachership = call.user!!.getAsJsonObject("account").getAsJsonObject("teacher_extra").getAsJsonObject("primary_teachership")
            val clazz = b.state.getAsJsonArray("clazzes").map { it.asJsonObject }.first { it.get("id").asLong == teachership.get("clazz_id").asLong }
            json(JsonArray().apply { add(JsonObject().apply { add("teachership", teachership); add("clazz", clazz) }) })
        }
        b.route("GET", "/v3/teachers/teacherships/{teachership}/schoolbook") { call ->
            val teachership = call.user!!.getAsJsonObject("account").getAsJsonObject("teacher_extra").getAsJsonObject("primary_teachership")
            if (teachership.get("id").asString != call.params["teachership"]) return@route Reply(404, "{}")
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
            val clazzId = call.user!!.getAsJsonObject("account").getAsJsonObject("teacher_extra")
                .getAsJsonObject("primary_teachership").get("clazz_id").asLong
            val list = TeacherHomeworkEndpoints.infos(b, b.workathonsOf(clazzId), call.query("filter"))
            json(JsonObject().apply {
                add("list", JsonArray().apply { list.forEach { add(it) } })
                addProperty("limit", call.query("limit")?.toInt() ?: list.size)
                addProperty("offset", 0)
                addProperty("total_count", list.size)
                add("extra", JsonObject().apply { addProperty("unconfirmed_homeworks_count", TeacherHomeworkEndpoints.unconfirmedCount(b, b.workathonsOf(clazzId))) })
            })
        }
        b.route("GET", "/v3/students/workathoner_infos_pagination") { call ->
            val clazzId = call.user!!.getAsJsonObject("account").getAsJsonObject("student_extra")
                .getAsJsonObject("primary_clazz").get("id").asLong
            val list = b.workathonsOf(clazzId).filter { TeacherHomeworkEndpoints.givenTo(it, call.user!!.get("id").asLong) }
            json(JsonObject().apply {
                add("list", JsonArray().apply { list.forEach { add(it) } })
                add("extra", JsonObject().apply {
                    addProperty("unfinished_homework_papers_count", list.size)
                    addProperty("unrevised_homework_papers_count", 0)
                })
            })
        }
        // the push registration server: a device registers with the app's push client credentials and gets a token
        b.route("POST", "/api/v1/devices", authenticated = false) { _ ->
            json(JsonObject().apply {
                addProperty("token", java.util.UUID.randomUUID().toString())
                addProperty("pusher", "fallback")
                add("topics", JsonArray())
            })
        }
        b.route("PATCH", "/api/v1/device", authenticated = false) { call ->
            json(JsonObject().apply { add("topics", JsonArray().apply { call.form["topics[]"]?.forEach { add(it) } }) })
        }
        b.route("GET", "/api/v1/device/app_release", authenticated = false) {
            json(JsonObject().apply { add("new_releases", JsonArray()); addProperty("must_upgrade", false) })
        }
    }
}
