// Part of the stand-in backend (see StubBackend): the teacher's management of a class: its students and notices.
package com.ll100.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ll100.stub.StubBackend.Companion.json

object TeacherClazzEndpoints {
    /** the students whose class is [clazzId], as their users */
    private fun studentsOf(b: StubBackend, clazzId: String?): List<JsonObject> = b.users().filter { u ->
        u.getAsJsonObject("account").getAsJsonObject("student_extra")?.getAsJsonObject("primary_clazz")?.get("id")?.asString == clazzId
    }

    /** sets a class's number of students to the count of its stored students, after one joins or leaves it */
    private fun recount(b: StubBackend, clazzId: String?) = b.state.getAsJsonArray("clazzes").map { it.asJsonObject }
        .filter { it.get("id").asString == clazzId }.forEach { it.addProperty("studentships_count", studentsOf(b, clazzId).size) }

    /** a student as a teacher sees it */
    private fun profile(user: JsonObject): JsonObject = JsonObject().apply {
        val account = user.getAsJsonObject("account")
        add("id", user.get("id"))
        addProperty("type", "Student")
        add("name", account.get("name"))
        add("name_order", account.get("name"))
        add("username", user.get("login"))
        add("usercode", account.get("usercode"))
        add("gender", account.get("gender"))
        add("gender_text", account.get("gender_text"))
        add("authcode", user.get("authcode"))
    }

    /** a class's notices */
    fun noticesOf(b: StubBackend, clazz: String?) = b.state.getAsJsonArray("notices").map { it.asJsonObject }.filter { it.get("channel")?.asString == "clazz-$clazz" }

    fun register(b: StubBackend) {
        b.route("GET", "/v3/teachers/clazzes/{clazz}/studentships") { call ->
            json(JsonArray().apply {
                studentsOf(b, call.params["clazz"]).forEach { u -> add(JsonObject().apply {
                    add("id", u.get("id"))
                    addProperty("joined_at", u.get("joined_at")?.asString ?: "2026-09-01T08:00:00+08:00")
                    add("student", profile(u))
                }) }
            })
        }
        // the memberships of the students of the teachership's class
        b.route("GET", "/v3/teachers/teacherships/{teachership}/subscriptions") { call ->
            val teachership = b.teachershipsOf(call.user!!).firstOrNull { it.get("id").asString == call.params["teachership"] }
                ?: return@route StubBackend.Reply(404, "{}")
            json(JsonArray().apply {
                studentsOf(b, teachership.get("clazz_id").asString).forEach { u -> u.getAsJsonObject("account").getAsJsonArray("subscriptions").forEach { add(it) } }
            })
        }
        // a class's notices, newest first; the class's teacher posts a new one or edits one
        b.route("GET", "/v3/teachers/clazzes/{clazz}/notices") { call ->
            json(JsonArray().apply { noticesOf(b, call.params["clazz"]).sortedByDescending { java.time.OffsetDateTime.parse(it.get("published_at").asString) }.forEach { add(it) } })
        }
        fun write(call: StubBackend.Call, notice: JsonObject): StubBackend.Reply? {
            if (b.teachershipsOf(call.user!!).none { it.get("clazz_id").asString == call.params["clazz"] }) return StubBackend.Reply(404, "{}")
            for (field in listOf("title", "content")) {
                val value = call.form(field)?.trim() ?: notice.get(field)?.asString
                if (value.isNullOrEmpty()) return StubBackend.unprocessable(field, "不能为空")
                notice.addProperty(field, value)
            }
            call.form("expired_at")?.let { notice.addProperty("expired_at", it) }
            return null
        }
        b.route("POST", "/v3/teachers/clazzes/{clazz}/notices") { call ->
            val notice = JsonObject().apply {
                addProperty("id", b.state.getAsJsonArray("notices").maxOf { it.asJsonObject.get("id").asLong } + 1)
                addProperty("channel", "clazz-" + call.params["clazz"]); addProperty("category", "notice"); addProperty("category_text", "通知")
                addProperty("modal", false); add("publisher_name", call.user!!.getAsJsonObject("account").get("name"))
                addProperty("published_at", TeacherHomeworkEndpoints.now()); addProperty("expired_at", "2099-12-31T00:00:00+08:00")
            }
            write(call, notice) ?: json(notice.also { b.state.getAsJsonArray("notices").add(it) }, 201)
        }
        b.route("PUT", "/v3/teachers/clazzes/{clazz}/notices/{notice}") { call ->
            val notice = noticesOf(b, call.params["clazz"]).firstOrNull { it.get("id").asString == call.params["notice"] } ?: return@route StubBackend.Reply(404, "{}")
            val edited = notice.deepCopy()
            write(call, edited) ?: json(edited.also { e -> e.entrySet().forEach { notice.add(it.key, it.value) } })
        }
        // a student of the class: a new password, a new name, or leaving the class
        b.route("PATCH", "/v3/teachers/clazzes/{clazz}/students/{student}/reset_password") { call ->
            val user = studentsOf(b, call.params["clazz"]).firstOrNull { it.get("id").asString == call.params["student"] } ?: return@route StubBackend.Reply(404, "{}")
            val password = (100000 + java.util.Random().nextInt(900000)).toString()
            user.addProperty("password", password)
            json(JsonObject().apply { add("id", user.get("id")); addProperty("password", password) })
        }
        b.route("PATCH", "/v3/teachers/clazzes/{clazz}/students/{student}") { call ->
            val user = studentsOf(b, call.params["clazz"]).firstOrNull { it.get("id").asString == call.params["student"] } ?: return@route StubBackend.Reply(404, "{}")
            val name = call.form("name")?.trim()
            if (name.isNullOrEmpty()) return@route StubBackend.unprocessable("name", "不能为空")
            user.getAsJsonObject("account").addProperty("name", name)
            json(profile(user))
        }
        b.route("DELETE", "/v3/teachers/clazzes/{clazz_id}/studentships/{studentship_id}") { call ->
            val user = studentsOf(b, call.params["clazz_id"]).firstOrNull { it.get("id").asString == call.params["studentship_id"] } ?: return@route StubBackend.Reply(404, "{}")
            user.getAsJsonObject("account").getAsJsonObject("student_extra").remove("primary_clazz")
            user.getAsJsonObject("account").getAsJsonArray("channels").remove(com.google.gson.JsonPrimitive("clazz-" + call.params["clazz_id"]))
            recount(b, call.params["clazz_id"])
            json(JsonObject())
        }
        // a new student of the class: an account that signs in with the authorization code it is given
        b.route("POST", "/v3/teachers/clazzes/{clazz}/students") { call ->
            val name = call.form("student_name")?.trim()
            if (name.isNullOrEmpty()) return@route StubBackend.unprocessable("student_name", "不能为空")
            val clazz = b.state.getAsJsonArray("clazzes").map { it.asJsonObject }.firstOrNull { it.get("id").asString == call.params["clazz"] }
                ?: return@route StubBackend.Reply(404, "{}")
            val id = b.users().maxOf { it.get("id").asLong } + 1
            val authcode = java.util.UUID.randomUUID().toString().replace("-", "").take(8).uppercase()
            val user = JsonObject().apply {
                addProperty("id", id)
                addProperty("login", "S%07d".format(id))
                addProperty("password", authcode)
                addProperty("authcode", authcode)
                add("account", JsonObject().apply {
                    addProperty("id", id); addProperty("user_id", id); addProperty("usercode", "S%07d".format(id))
                    addProperty("name", name); addProperty("revision", "1"); addProperty("phone_required", false)
                    add("channels", JsonArray().apply { add("clazz-" + clazz.get("id").asString) })
                    add("subscriptions", JsonArray()); add("event_props", JsonObject())
                    add("primary_grade", b.state.getAsJsonArray("grades").map { it.asJsonObject }.first { it.get("code") == clazz.get("grade_code") })
                    add("student_extra", JsonObject().apply {
                        addProperty("id", id); addProperty("unreaded_notices_count", 0); addProperty("unfinished_homeworks_count", 0)
                        add("event_props", JsonObject()); add("primary_clazz", clazz); add("primary_school", b.state.get("school"))
                    })
                })
            }
            b.state.getAsJsonArray("users").add(user)
            recount(b, call.params["clazz"])
            json(profile(user), 201)
        }
    }
}
