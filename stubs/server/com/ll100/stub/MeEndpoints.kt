// Part of the stand-in backend (see StubBackend): what the me tabs ask for — the account's phone, profile, password,
// region, WeChat bindings, notices, orders and parent introductions, and the classes' teachers, students and notices.
package com.ll100.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ll100.stub.StubBackend.Companion.json
import com.ll100.stub.StubBackend.Companion.unprocessable
import com.ll100.stub.StubBackend.Reply
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.OffsetDateTime
import javax.imageio.ImageIO

object MeEndpoints {
    private fun array(b: StubBackend, name: String): JsonArray =
        b.state.getAsJsonArray(name) ?: JsonArray().also { b.state.add(name, it) }

    private fun objects(b: StubBackend, name: String): List<JsonObject> = array(b, name).map { it.asJsonObject }

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    private fun jsonList(items: List<JsonElement>) = json(JsonArray().apply { items.forEach { add(it) } })

    private fun expired(notice: JsonObject) = OffsetDateTime.parse(notice.str("expired_at")).isBefore(OffsetDateTime.now())

    private fun readBy(b: StubBackend, userId: Long, noticeId: Long) =
        objects(b, "notice_reads").any { it.get("user_id").asLong == userId && it.get("notice_id").asLong == noticeId }

    /** the notices of the account's channels, newest first */
    private fun noticesOf(b: StubBackend, user: JsonObject): List<JsonObject> {
        val channels = user.getAsJsonObject("account").getAsJsonArray("channels")
        return objects(b, "notices").filter { channels.contains(it.get("channel")) }.sortedByDescending { it.str("published_at") }
    }

    /** the notices the account can open: its channels' and, for a teacher, those of the classes it teaches (as their notice lists find them) */
    private fun openable(b: StubBackend, user: JsonObject): List<JsonObject> {
        val teacherships = if (user.getAsJsonObject("account").has("teacher_extra")) b.teachershipsOf(user) else emptyList()
        return noticesOf(b, user) + teacherships.flatMap { TeacherClazzEndpoints.noticesOf(b, it.get("clazz_id").asString) }
    }

    /** the account as GET /v3/account answers it, with its count of unread notices */
    fun account(b: StubBackend, user: JsonObject): JsonObject {
        val account = user.getAsJsonObject("account")
        val unread = noticesOf(b, user).count { !readBy(b, user.get("id").asLong, it.get("id").asLong) }
        (account.getAsJsonObject("student_extra") ?: account.getAsJsonObject("teacher_extra"))?.addProperty("unreaded_notices_count", unread)
        return account
    }

    private fun clazzId(user: JsonObject): Long? {
        val account = user.getAsJsonObject("account")
        return account.getAsJsonObject("student_extra")?.getAsJsonObject("primary_clazz")?.get("id")?.asLong
            ?: account.getAsJsonObject("teacher_extra")?.getAsJsonObject("primary_teachership")?.get("clazz_id")?.asLong
    }

    private fun member(user: JsonObject): Boolean = user.getAsJsonObject("account").getAsJsonArray("subscriptions")
        .map { it.asJsonObject }.any { !it.get("is_expired").asBoolean && OffsetDateTime.parse(it.str("expired_on")).isAfter(OffsetDateTime.now()) }

    private fun studentship(user: JsonObject): JsonObject {
        val account = user.getAsJsonObject("account")
        return JsonObject().apply {
            addProperty("id", user.get("id").asLong)
            addProperty("joined_at", "2026-09-01T08:00:00+08:00")
            add("student", JsonObject().apply {
                addProperty("id", user.get("id").asLong)
                addProperty("username", user.str("login"))
                addProperty("name", account.str("name"))
                addProperty("name_order", account.str("name"))
                addProperty("usercode", account.str("usercode"))
                addProperty("gender", account.str("gender"))
                addProperty("gender_text", account.str("gender_text"))
                addProperty("avatar_url", account.str("avatar_url"))
                addProperty("is_actived", true)
                addProperty("member_expired", !member(user))
            })
        }
    }

    private fun students(b: StubBackend, clazz: Long) = b.users().filter {
        it.getAsJsonObject("account").getAsJsonObject("student_extra") != null && clazzId(it) == clazz
    }

    private fun teacherships(b: StubBackend, clazz: Long) = b.users().mapNotNull {
        it.getAsJsonObject("account").getAsJsonObject("teacher_extra")?.getAsJsonObject("primary_teachership")
    }.filter { it.get("clazz_id").asLong == clazz }

    /** 403 unless [user] is in (teaches) the class named in the path */
    private fun inClazz(call: StubBackend.Call, then: (Long) -> Reply): Reply {
        val clazz = call.params["clazz"]!!.toLong()
        return if (clazzId(call.user!!) != clazz) Reply(403, "{}") else then(clazz)
    }

    /** a plain placeholder picture: a dark square on white */
    private fun placeholderPng(): ByteArray {
        val image = BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, 120, 120)
        g.color = Color.DARK_GRAY
        g.fillRect(20, 20, 80, 80)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    fun register(b: StubBackend) {
        // phone: bind a new number with the code sent to it, unbind with the code sent to the bound one
        b.route("PATCH", "/v3/account/phone") { call ->
            val phone = call.form("unconfirmed_phone")
            if (phone.isNullOrBlank()) return@route unprocessable("unconfirmed_phone", "不能为空")
            if (b.users().any { it.getAsJsonObject("account").str("phone") == phone }) return@route unprocessable("unconfirmed_phone", "已被使用")
            if (!b.confirmSms(phone, call.form("sms_confirmation_answer"))) return@route unprocessable("sms_confirmation_answer", "验证码错误")
            val account = call.user!!.getAsJsonObject("account")
            account.addProperty("phone", phone)
            call.user.remove("require_upgrade") // a number confirmed by SMS is the upgrade of an account without one
            json(account(b, call.user))
        }
        b.route("DELETE", "/v3/account/phone") { call ->
            val account = call.user!!.getAsJsonObject("account")
            if (!b.confirmSms(account.str("phone"), call.form("sms_confirmation_answer"))) return@route unprocessable("sms_confirmation_answer", "验证码错误")
            account.remove("phone")
            json(account(b, call.user))
        }
        // profile: avatar (multipart), gender, nickname, region, grade
        b.route("PATCH", "/v3/account/profile") { call ->
            val account = call.user!!.getAsJsonObject("account")
            call.form("nickname")?.let { name ->
                if (name.isBlank()) return@route unprocessable("nickname", "不能为空")
                account.addProperty("nickname", name)
            }
            call.form("gender")?.let { gender ->
                val text = mapOf("male" to "男", "female" to "女")[gender] ?: return@route unprocessable("gender", "无效")
                account.addProperty("gender", gender)
                account.addProperty("gender_text", text)
            }
            call.form("primary_city_id")?.let { id ->
                val city = objects(b, "cities").firstOrNull { it.get("id").asString == id } ?: return@route unprocessable("primary_city_id", "无效")
                account.add("primary_city", city.deepCopy())
            }
            call.form("primary_grade_code")?.let { code ->
                val grade = objects(b, "grades").firstOrNull { it.str("code") == code } ?: return@route unprocessable("primary_grade_code", "无效")
                account.add("primary_grade", grade.deepCopy())
            }
            call.form("avatar")?.let { path -> account.addProperty("avatar_url", "http://" + call.headers["host"] + path) }
            json(account(b, call.user))
        }
        b.route("GET", "/uploads/{name}", authenticated = false) { call ->
            val bytes = b.uploads[call.path] ?: return@route Reply(404, "{}")
            Reply(200, "", "image/png", bytes)
        }
        b.route("PATCH", "/v3/account/password") { call ->
            val user = call.user!!
            if (call.form("current_password") != user.str("password")) return@route unprocessable("current_password", "不正确")
            val password = call.form("password")
            if (password.isNullOrEmpty() || password.length < 6) return@route unprocessable("password", "不能少于 6 位")
            if (password != call.form("password_confirmation")) return@route unprocessable("password_confirmation", "与新密码不一致")
            user.addProperty("password", password)
            json(account(b, user))
        }
        b.route("GET", "/v3/commons/provinces") { jsonList(objects(b, "provinces")) }
        b.route("GET", "/v3/commons/provinces/{province}/cities") { call ->
            jsonList(objects(b, "cities").filter { it.get("province_id").asString == call.params["province"] })
        }
        // WeChat: the accounts bound to this user (a parent binds by scanning the official account's QR code)
        b.route("GET", "/v3/account/wechat_authentications") { call ->
            jsonList(objects(b, "wechat_authentications").filter { it.get("user_id").asLong == call.user!!.get("id").asLong })
        }
        b.route("GET", "/wechat/qrcode.png", authenticated = false) { Reply(200, "", "image/png", placeholderPng()) }
        // the account's notices
        b.route("GET", "/v3/account/notice_head_infos") { call ->
            val userId = call.user!!.get("id").asLong
            val receipts = noticesOf(b, call.user)
                .filter { call.query("modal") !in setOf("1", "true") || it.get("modal").asBoolean }
                .filter { call.query("filter") != "available" || !expired(it) }
                .map { n -> n to readBy(b, userId, n.get("id").asLong) }
                .filter { call.query("unreaded") !in setOf("1", "true") || !it.second }
                .take(call.query("limit")?.toInt() ?: Int.MAX_VALUE)
            jsonList(receipts.map { (n, read) -> JsonObject().apply { add("notice_head", n); addProperty("readed", read) } })
        }
        b.route("GET", "/v3/account/notices/{notice_id}") { call ->
            val notice = noticesOf(b, call.user!!).firstOrNull { it.get("id").asString == call.params["notice_id"] }
            if (notice == null) Reply(404, "{}") else json(notice)
        }
        b.route("PUT", "/v3/account/notices/{notice}/mark_as_read") { call ->
            val userId = call.user!!.get("id").asLong
            val notice = openable(b, call.user).firstOrNull { it.get("id").asString == call.params["notice"] } ?: return@route Reply(404, "{}")
            if (!readBy(b, userId, notice.get("id").asLong)) {
                array(b, "notice_reads").add(JsonObject().apply { addProperty("user_id", userId); add("notice_id", notice.get("id")) })
            }
            Reply(200, "", "text/plain")
        }
        // membership: the student's orders, and asking a parent to pay
        b.route("GET", "/v3/students/orders") { call ->
            val without = call.query["without_status[]"].orEmpty()
            jsonList(objects(b, "orders").filter { it.get("user_id").asLong == call.user!!.get("id").asLong && it.str("state") !in without })
        }
        b.route("POST", "/v3/students/introductions") { call ->
            val introduction = JsonObject().apply {
                addProperty("id", 1200 + array(b, "introductions").size() + 1)
                addProperty("user_id", call.user!!.get("id").asLong)
                addProperty("ticket_code", call.form("ticket_code"))
            }
            array(b, "introductions").add(introduction)
            json(introduction, 201)
        }
        // classes: the student's enrolments, and each class's teachers, students and notices (teacher and student views)
        b.route("GET", "/v3/students/my/studentship_infos") { call ->
            val clazz = clazzId(call.user!!)
            jsonList(b.state.getAsJsonArray("clazzes").map { it.asJsonObject }.filter { it.get("id").asLong == clazz }.map {
                JsonObject().apply { add("studentship", studentship(call.user)); add("clazz", it) }
            })
        }
        for (role in listOf("students", "teachers")) {
            b.route("GET", "/v3/$role/clazzes/{clazz}/teacherships") { call -> inClazz(call) { jsonList(teacherships(b, it)) } }
            b.route("GET", "/v3/$role/clazzes/{clazz}/studentships") { call -> inClazz(call) { jsonList(students(b, it).map(::studentship)) } }
            b.route("GET", "/v3/$role/clazzes/{clazz}/notices") { call ->
                inClazz(call) { clazz ->
                    jsonList(objects(b, "notices").filter { it.str("channel") == "clazz-$clazz" }
                        .filter { call.query("filter") != "available" || !expired(it) }.sortedByDescending { it.str("published_at") })
                }
            }
        }
    }
}
